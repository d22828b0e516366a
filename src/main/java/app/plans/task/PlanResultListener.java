/*
 * Receives a plan request's result, which the task has already routed to success or failure.
 */
package app.plans.task;

public interface PlanResultListener {

	public void handleSuccess(String publicPlans);
	public void handleFailure(String publicPlans);

}
