/*
 * Holds fixed lookup data for twelve entry types: an icon path, a display name and eight field
 * labels each. One index selects a type in all three arrays, so adding or reordering a type means
 * editing every array at the same position.
 */
package unnamed;

// Parallel tables indexed by entry type: icon, type name and the labels of its eight fields
public final class WalletTemplates {
	/**
	 * Index 0 is the credit card icon and index 11 the generic one, matching the order of
	 * typeNames.
	 */
	public static final String[] iconPaths = new String[]{"/credit_card.png", "/bank.png", "/online_banking.png", "/document.png",
        "/internet.png", "/web.png", "/email.png", "/pc.png", "/network.png", "/lock.png", "/mobile.png","/generic.png" };

	/**
	 * For example, index 2 pairs Internet Banking with /online_banking.png.
	 */
	public static final String[] typeNames = new String[]{ "Credit Card", "Bank Account", "Internet Banking", "Document",
		    "Internet Provider", "Website Login", "E-mail Account", "PC Password", "Network Login", "Combination Lock",
		    "Mobile Phone", "General Purpose" };

	/**
	 * Every row holds exactly eight labels ending with Note, so field indexes 0 to 7 are valid for
	 * any type; for example, fieldLabels[10][4] is PUK 1.
	 */
	public static final String[][] fieldLabels = new String[][]{
		{"Card","First Name", "Last Name", "Card #","Expires", "Pin", "If Lost", "Note"},
		{ "Bank", "Account", "Type", "PIN", "Bank Code" ,"IBAN", "Other", "Note" },
		{ "Bank", "Account", "Username", "Password", "PIN", "URL","Other", "Note" },
		{ "Type", "Authority", "Number", "Iussed", "Expire","Other 1", "Other 2", "Note" },
		{ "Provider", "Username", "Password", "Dialup", "DNS 1","DNS 2", "Other", "Note" },
		{ "Site", "URL", "Username", "Password","Other 1", "Other 2", "Other 3", "Note" },
		{ "E-mail", "Username", "Password", "POP3", "SMTP", "URL","Other", "Note" },
		{ "PC Name", "Username", "Password", "Domain", "BIOS","Other 1", "Other 2", "Note" },
		{ "Name", "Data Encryption", "Network Key", "Other 1", "Other 2","Other 3", "Other 4", "Note" },
		{ "Lock", "Location", "Code", "Other 1", "Other 2","Other 3", "Other 4", "Note" },
		{ "Model", "Phone Number", "IMEI Code", "PIN", "PUK 1","PUK 2", "Other", "Note" },
		{ "Description", "Field 1", "Field 2", "Field 3", "Field 4", "Field 5", "Field 6", "Note" }
	};
}
