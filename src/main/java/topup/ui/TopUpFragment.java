/*
 * Base type for the top-up screens, each giving its layout id and the HTTP action to send, or
 * null.
 */
package topup.ui;

import app.core.BaseFragment;

import unique.packagename.http.IHttpAction;

public abstract class TopUpFragment extends BaseFragment {

    public abstract int getLayoutId();

    public abstract IHttpAction getRequest();
}
