package util;

import app.contact.info.ContactRepository;
import app.contact.info.ContactSource;
import app.contact.service.ContextHolder;
import app.contact.service.ServiceExecutor;
import app.contact.service.ServiceMarker;

/**
 * String checks used across the app, plus the process-wide holders that the Application fills in
 * initAccounts: the application context holder, the contact repository and the service executor.
 * The repository is published under three field names (contactRepository, contacts, contactSource)
 * that always hold the same object; set it only through {@link #setContactRepository}.
 */
public final class StringUtils {

	private static ContextHolder contextHolder;

	public static ContactRepository contactRepository;
	public static ContactRepository contacts;
	public static ContactSource contactSource;

	private static ServiceExecutor serviceExecutor;

	private StringUtils() {
	}

	/** True for null and "". */
	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	/** True for null, "" and text made only of whitespace. */
	public static boolean isBlank(CharSequence s) {
		if (s == null) {
			return true;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isWhitespace(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Makes a URL built by joining a base and a path usable as a request URI: trims it, folds
	 * repeated slashes in the path into one ("https://h/emcd//hello.ashx" becomes
	 * "https://h/emcd/hello.ashx"; the "//" after the scheme and anything after '?' or '#' are
	 * kept) and writes spaces as %20. Null stays null.
	 */
	public static String normalizeUrl(String url) {
		if (url == null) {
			return null;
		}
		String s = url.trim();
		int queryStart = s.length();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '?' || c == '#') {
				queryStart = i;
				break;
			}
		}
		int scheme = s.indexOf("://");
		int pathStart = (scheme >= 0 && scheme < queryStart) ? scheme + 3 : 0;

		StringBuilder sb = new StringBuilder(s.length() + 8);
		sb.append(s, 0, pathStart);
		boolean previousSlash = false;
		for (int i = pathStart; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '/' && i < queryStart) {
				if (previousSlash) {
					continue;
				}
				previousSlash = true;
			} else {
				previousSlash = false;
			}
			if (c == ' ') {
				sb.append("%20");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static ContextHolder getContextHolder() {
		return contextHolder;
	}

	public static void setContextHolder(ContextHolder holder) {
		contextHolder = holder;
	}

	public static ContactRepository getContactRepository() {
		return contactRepository;
	}

	/** Publishes the repository under all three of its field names. */
	public static void setContactRepository(ContactRepository repository) {
		contactRepository = repository;
		contacts = repository;
		contactSource = repository;
	}

	/**
	 * The one executor that queues work for the SIP service, created on first use with the
	 * context of the holder set by {@link #setContextHolder}.
	 */
	public static synchronized ServiceExecutor getServiceExecutor() {
		if (serviceExecutor == null) {
			if (contextHolder == null || contextHolder.context == null) {
				throw new IllegalStateException("StringUtils: no context holder set");
			}
			serviceExecutor = new ServiceExecutor(contextHolder.context);
		}
		return serviceExecutor;
	}

	/** The executor of {@link #getServiceExecutor()}. */
	public static ServiceMarker getServiceMarker() {
		return getServiceExecutor();
	}

	/** The executor of {@link #getServiceExecutor()}. */
	public static ServiceMarker getExecutor() {
		return getServiceExecutor();
	}
}
