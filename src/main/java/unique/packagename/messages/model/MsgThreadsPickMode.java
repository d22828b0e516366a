/*
 * Three pick mode constants with no fields or behaviour.
 */
package unique.packagename.messages.model;

public enum MsgThreadsPickMode {
    NORMAL, SINGLE, MULTIPLE
}
