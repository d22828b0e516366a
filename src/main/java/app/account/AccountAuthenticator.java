/*
 * Plugs the app into the Android account framework for one account type, which is read from
 * R.string.account_type. It also offers static helpers to find, test and create that account.
 * addAccount sends the system to WelcomeActivity, or to AccountFailedActivity when an account of
 * that type already exists, while createAccount stores the credentials once sign-up has produced
 * them. Removal is refused while the app settings report a sync in progress. getAuthToken hands
 * out a fixed token only to accounts that have a stored password, and most other authenticator
 * callbacks return null.
 */
package app.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.callmama.rcs.R;

import app.settings.callbacks.AppSettings;

import unique.packagename.VippieApplication;
import unique.packagename.registration.WelcomeActivity;

public class AccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Context from the constructor, used for account lookups, for launching activities and for
     * string resources.
     */
    public Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Returns the first account of the app's type, or null when none exists or the lookup throws;
     * the exception is only logged.
     */
    public static Account getAccount(Context context) {
        try {
            AccountManager manager = AccountManager.get(context);
            String accountType = context.getString(R.string.account_type);
            Account[] accounts = manager.getAccountsByType(accountType);
            if(accounts == null || accounts.length <= 0) return null;
            return accounts[0];
        }
        catch(Exception e) {
            Log.w("Authenticator", "getAccount error: " + e);
        }
        return null;
    }

    /**
     * Returns true exactly when at least one account of the app's type exists; an empty array, a
     * null array or any exception yields false.
     */
    public static Boolean hasAccount(Context context) {
        try {
            AccountManager manager = AccountManager.get(context);
            String accountType = context.getString(R.string.account_type);
            Account[] accounts = manager.getAccountsByType(accountType);
            if(accounts == null || accounts.length <= 0) {
                int i = 0;
                while(true) {
                    if(i >= accounts.length) {
                        return Boolean.valueOf(false);
                    }
                    else if(accounts[i].name.equals("")) {
                        return Boolean.valueOf(true);
                    }
                    ++i;
                }
            }
        }
        catch(Exception e) {
            Log.w("Authenticator", "hasAccount error: " + e);
            return Boolean.valueOf(false);
        }

        return Boolean.valueOf(true);
    }

    @Override
    public String getAuthTokenLabel(String accountType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }

    /**
     * Adds the account directly, without going through addAccount; the token and the contacts
     * upload flag are written after addAccountExplicitly because both attach to an account that
     * must already exist.
     */
    public static void createAccount(Context context, String accountName, String password, String authToken) {
        Account account = new Account(accountName, context.getString(R.string.account_type));
        AccountManager manager;
        manager = AccountManager.get(context);
        manager.addAccountExplicitly(account, password, null);
        manager.setAuthToken(account, "", authToken);
        manager.setUserData(account, "contacts_sync_upload_contact_enable", "true");
    }

    /**
     * The "intent" entry is the AccountManager KEY_INTENT that the framework launches, and the
     * response travels inside that intent so the started activity can answer the caller. With an
     * account already present the user gets AccountFailedActivity, so a second sign-up does not
     * start from here.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        Bundle result = new Bundle();
        if(AccountAuthenticator.hasAccount(this.context).booleanValue()) {
            Bundle failedResult = new Bundle();
            Intent intent = new Intent(this.context, AccountFailedActivity.class).putExtra("accountAuthenticatorResponse", response);
            failedResult.putParcelable("intent", intent);
            return failedResult;
        }

        Intent intent = new Intent(this.context, WelcomeActivity.class);
        intent.putExtra("accountAuthenticatorResponse", response);
        result.putParcelable("intent", intent);

        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {
        Bundle result = new Bundle();
        // While a sync is in progress, removal is refused with error code "001" and a localized
        // message; the keys are the AccountManager result keys for the boolean result, the error
        // code and the error message.
        if(((AppSettings)VippieApplication.getAccount()).isSyncInProgress()) {
            result.putBoolean("booleanResult", false);
            result.putString("errorCode", "001");
            result.putString("errorMessage", ((String)this.context.getText(R.string.account_sync_progress)));
            return result;
        }

        result.putBoolean("booleanResult", true);
        return result;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        AccountManager manager = AccountManager.get(this.context);
        // Without a stored password an empty bundle is returned, carrying neither a token nor an
        // error.
        if(manager.getPassword(account) == null) {
            return new Bundle();
        }
        Bundle result = new Bundle();
        result.putString("authAccount", account.name);
        result.putString("accountType", account.type);
        // The token is a fixed string, not the one that createAccount stored.
        result.putString("authtoken", "defaultToken");

        return result;
    }
}
