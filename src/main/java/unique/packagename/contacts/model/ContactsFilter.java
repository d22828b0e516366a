/*
 * Plain enum naming three contact filter modes: BUDDY, ALL and FAVORITE.
 */
package unique.packagename.contacts.model;

public enum ContactsFilter {
	BUDDY, ALL, FAVORITE
}
