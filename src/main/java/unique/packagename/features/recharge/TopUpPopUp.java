/*
 * Shows the top-up page as a dialog-styled popup. It swaps in the popup layout, wires a close
 * button and picks a title from the "key_show" extra. It also drives a progress bar through the
 * hooks that TopUpActivity calls. When destroyed, it asks the balance handler, if one is
 * registered, to refresh.
 */
package unique.packagename.features.recharge;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callmama.rcs.R;

import lib.voip.log.AppLog;

import app.core.features.AppComponent;
import app.core.features.recharge.CloseButtonClickListener;

import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;

public class TopUpPopUp extends TopUpActivity {
	public ProgressBar progressBar;

	@Override
	public void setContentLayout() {
		// Called by TopUpActivity.onCreate, so this layout must hold both web_view_screen and
		// web_progress_bar.
		this.setContentView(R.layout.webview_popup);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		((ImageView) findViewById(R.id.message_notification_close_btn)).setOnClickListener(new CloseButtonClickListener(this));

		TextView titleView = (TextView) findViewById(R.id.dialog_title);
		// Default title, always replaced by the switch below.
		titleView.setText(R.string.recharge_title);

		// A missing extra gives -1 and the default title; values 3, 5, 6 and 7 also fall through
		// to the default.
		int actionType = getIntent().getIntExtra("key_show", -1);
		switch (actionType) {
		case 0:
			titleView.setText(R.string.recharge_entry_text);
			break;

		case 1:
			titleView.setText(R.string.account_plans);
			break;

		case 2:
			titleView.setText(R.string.recharge_voucher);
			break;

		case 4:
			titleView.setText(R.string.account_rates);
			break;

		case 8:
			titleView.setText(R.string.account_your_balance);
			break;

		default:
			titleView.setText("Talkbridge");
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// try to refresh balance
		IBalanceHandler balanceHandler = ((AppComponent) VippieApplication.getComponentHolder()).balanceHandler;
		if (balanceHandler != null) balanceHandler.handleAction(this, IBalanceHandler.OnAction.REFRESH);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AppLog.Logger.debug("can go back?");
		// Back first walks the main webView's history, ignoring popups and loadFailed. Only when
		// that view cannot go back does TopUpActivity.onKeyDown try the topmost popup.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			AppLog.Logger.info("go back");
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void setupProgressBar() {
		// Runs inside TopUpActivity.onCreate after setContentLayout, so progressBar is set before
		// any page reports progress.
		progressBar = (ProgressBar) findViewById(R.id.web_progress_bar);
	}

	@Override
	public void onPageProgress(WebView view, int newProgress, final PopupChromeClient client) {
		// For example, progress 30 on a hidden bar shows the bar and sets it to 30. Progress 100
		// sets 100 and hides the bar again, ready for the next page.
		if ((newProgress < 100) && (progressBar.getVisibility() == ProgressBar.GONE)) {
			progressBar.setVisibility(ProgressBar.VISIBLE);
		}

		progressBar.setProgress(newProgress);

		if (newProgress == 100) {
			progressBar.setVisibility(ProgressBar.GONE);
		}
	}
}
