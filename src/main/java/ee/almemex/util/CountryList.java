/*
 * Supplies a fixed table of countries as Category objects and a lookup over such a table.
 * getCountries builds a fresh list on every call, adding entries one by one with ids 1 to 236. It
 * inserts the shared UNITED_STATES constant (id 0) between the United Kingdom and Uruguay entries,
 * giving 237 entries. findCountryByCode scans any such list in order for the first entry whose
 * getDescription() equals the given string. The only state shared between calls is the
 * UNITED_STATES object, which appears in every list returned.
 */
package ee.almemex.util;

import java.util.ArrayList;
import java.util.List;

import ee.almemex.models.Category;

/**
 * a list of country objects.
 */
public class CountryList {

	/**
	 * the US entry, also added to the list returned by getCountries()
	 */
	public static final Category UNITED_STATES = new Category(0,"United States of America (the)", "US");

	/**
	 * Scans the list in order and returns the first element whose getDescription() equals
	 * countryCode. It returns null when nothing matches or the list is empty. On a list from
	 * getCountries this takes up to 237 comparisons.
	 */
	public static Category findCountryByCode(List<Category> list, String countryCode) {
		for (Category c : list) {
			// The given string is the argument to equals, so a null countryCode matches nothing
			// and the method returns null rather than throwing. A null list, however, throws a
			// NullPointerException when the loop starts.
			if (c.getDescription().equals(countryCode)) {
				return c;
			}
		}
		// Callers must handle null here, because it is the only signal that no entry matched.
		return null;
	}

	/**
	 * @return a list of countries
	 */
	public static List<Category> getCountries() {
		// A new ArrayList is made on each call, so callers may add, remove or reorder entries
		// without affecting other callers. The Category objects created below are also new each
		// time; UNITED_STATES is the one exception.
		List<Category> list = new ArrayList<Category>();

		// Entries run in roughly alphabetical order by name (Andorra comes before Afghanistan),
		// and ids rise by one. Up to the United Kingdom entry, an entry's index equals its id
		// minus one; for example, Andorra has id 1 at index 0.
		list.add(new Category(1, "Andorra", "AD"));
		list.add(new Category(2, "Afghanistan", "AF"));
		// Several names contain non-ASCII letters, here and in Côte d'Ivoire, Curaçao, Réunion and
		// Saint Barthélemy. The source must be compiled with the encoding it was saved in, or
		// these literals come out garbled.
		list.add(new Category(3, "Åland Islands", "AX"));
		list.add(new Category(4, "Albania", "AL"));
		list.add(new Category(5, "Algeria", "DZ"));
		list.add(new Category(6, "American Samoa", "AS"));
		list.add(new Category(7, "Angola", "AO"));
		list.add(new Category(8, "Anguilla", "AI"));
		list.add(new Category(9, "Antigua and Barbuda", "AG"));
		list.add(new Category(10, "Argentina", "AR"));
		list.add(new Category(11, "Armenia", "AM"));
		list.add(new Category(12, "Aruba", "AW"));
		list.add(new Category(13, "Australia", "AU"));
		list.add(new Category(14, "Austria", "AT"));
		list.add(new Category(15, "Azerbaijan", "AZ"));
		// A trailing "(the)" is kept inside the name text, so any exact comparison against these
		// names must include it.
		list.add(new Category(16, "Bahamas (the)", "BS"));
		list.add(new Category(17, "Bahrain", "BH"));
		list.add(new Category(18, "Bangladesh", "BD"));
		list.add(new Category(19, "Barbados", "BB"));
		list.add(new Category(20, "Belarus", "BY"));
		list.add(new Category(21, "Belgium", "BE"));
		list.add(new Category(22, "Belize", "BZ"));
		list.add(new Category(23, "Benin", "BJ"));
		list.add(new Category(24, "Bermuda", "BM"));
		list.add(new Category(25, "Bhutan", "BT"));
		list.add(new Category(26, "Bolivia (Plurinational State of)", "BO"));
		// Names may contain commas, as here, as well as parentheses and square brackets (see the
		// Falkland Islands entry).
		list.add(new Category(27, "Bonaire, Sint Eustatius and Saba", "BQ"));
		list.add(new Category(28, "Bosnia and Herzegovina", "BA"));
		list.add(new Category(29, "Botswana", "BW"));
		list.add(new Category(30, "Brazil", "BR"));
		list.add(new Category(31, "Brunei Darussalam", "BN"));
		list.add(new Category(32, "Bulgaria", "BG"));
		list.add(new Category(33, "Burkina Faso", "BF"));
		list.add(new Category(34, "Burundi", "BI"));
		list.add(new Category(35, "Cabo Verde", "CV"));
		list.add(new Category(36, "Cambodia", "KH"));
		list.add(new Category(37, "Cameroon", "CM"));
		list.add(new Category(38, "Canada", "CA"));
		list.add(new Category(39, "Cayman Islands (the)", "KY"));
		list.add(new Category(40, "Central African Republic (the)", "CF"));
		list.add(new Category(41, "Chad", "TD"));
		list.add(new Category(42, "Chile", "CL"));
		list.add(new Category(43, "China", "CN"));
		list.add(new Category(44, "Christmas Island", "CX"));
		list.add(new Category(45, "Cocos (Keeling) Islands (the)", "CC"));
		list.add(new Category(46, "Colombia", "CO"));
		list.add(new Category(47, "Comoros (the)", "KM"));
		// The two Congo entries differ only in their parenthetical, so a match on the leading word
		// alone would be ambiguous. The same holds for the two Korea entries and the two Virgin
		// Islands entries.
		list.add(new Category(48, "Congo (the Democratic Republic of the)", "CD"));
		list.add(new Category(49, "Congo (the)", "CG"));
		list.add(new Category(50, "Cook Islands (the)", "CK"));
		list.add(new Category(51, "Costa Rica", "CR"));
		list.add(new Category(52, "Côte d'Ivoire", "CI"));
		list.add(new Category(53, "Croatia", "HR"));
		list.add(new Category(54, "Cuba", "CU"));
		list.add(new Category(55, "Curaçao", "CW"));
		list.add(new Category(56, "Cyprus", "CY"));
		list.add(new Category(57, "Czech Republic (the)", "CZ"));
		list.add(new Category(58, "Denmark", "DK"));
		list.add(new Category(59, "Djibouti", "DJ"));
		list.add(new Category(60, "Dominica", "DM"));
		list.add(new Category(61, "Dominican Republic (the)", "DO"));
		list.add(new Category(62, "Ecuador", "EC"));
		list.add(new Category(63, "Egypt", "EG"));
		list.add(new Category(64, "El Salvador", "SV"));
		list.add(new Category(65, "Eritrea", "ER"));
		list.add(new Category(66, "Estonia", "EE"));
		list.add(new Category(67, "Ethiopia", "ET"));
		list.add(new Category(68, "Falkland Islands (the) [Malvinas]", "FK"));
		list.add(new Category(69, "Faroe Islands (the)", "FO"));
		list.add(new Category(70, "Fiji", "FJ"));
		list.add(new Category(71, "Finland", "FI"));
		list.add(new Category(72, "France", "FR"));
		list.add(new Category(73, "French Guiana", "GF"));
		list.add(new Category(74, "French Polynesia", "PF"));
		list.add(new Category(75, "Gabon", "GA"));
		list.add(new Category(76, "Gambia (the)", "GM"));
		list.add(new Category(77, "Georgia", "GE"));
		// Two-letter codes do not always start with the name's first letter (Germany DE, Holy See
		// VA, Switzerland CH), so a code cannot be derived from the name text.
		list.add(new Category(78, "Germany", "DE"));
		list.add(new Category(79, "Ghana", "GH"));
		list.add(new Category(80, "Gibraltar", "GI"));
		list.add(new Category(81, "Greece", "GR"));
		list.add(new Category(82, "Greenland", "GL"));
		list.add(new Category(83, "Grenada", "GD"));
		list.add(new Category(84, "Guadeloupe", "GP"));
		list.add(new Category(85, "Guam", "GU"));
		list.add(new Category(86, "Guatemala", "GT"));
		list.add(new Category(87, "Guernsey", "GG"));
		list.add(new Category(88, "Guinea", "GN"));
		list.add(new Category(89, "Guinea-Bissau", "GW"));
		list.add(new Category(90, "Guyana", "GY"));
		list.add(new Category(91, "Haiti", "HT"));
		list.add(new Category(92, "Holy See (the)", "VA"));
		list.add(new Category(93, "Honduras", "HN"));
		list.add(new Category(94, "Hong Kong", "HK"));
		list.add(new Category(95, "Hungary", "HU"));
		list.add(new Category(96, "Iceland", "IS"));
		list.add(new Category(97, "India", "IN"));
		list.add(new Category(98, "Indonesia", "ID"));
		list.add(new Category(99, "Iran (Islamic Republic of)", "IR"));
		list.add(new Category(100, "Iraq", "IQ"));
		list.add(new Category(101, "Ireland", "IE"));
		list.add(new Category(102, "Isle of Man", "IM"));
		list.add(new Category(103, "Israel", "IL"));
		list.add(new Category(104, "Italy", "IT"));
		list.add(new Category(105, "Jamaica", "JM"));
		list.add(new Category(106, "Japan", "JP"));
		list.add(new Category(107, "Jersey", "JE"));
		list.add(new Category(108, "Jordan", "JO"));
		list.add(new Category(109, "Kazakhstan", "KZ"));
		list.add(new Category(110, "Kenya", "KE"));
		list.add(new Category(111, "Kiribati", "KI"));
		list.add(new Category(112, "Korea (the Democratic People's Republic of)", "KP"));
		list.add(new Category(113, "Korea (the Republic of)", "KR"));
		list.add(new Category(114, "Kuwait", "KW"));
		list.add(new Category(115, "Kyrgyzstan", "KG"));
		list.add(new Category(116, "Lao People's Democratic Republic (the)", "LA"));
		list.add(new Category(117, "Latvia", "LV"));
		list.add(new Category(118, "Lebanon", "LB"));
		list.add(new Category(119, "Lesotho", "LS"));
		list.add(new Category(120, "Liberia", "LR"));
		list.add(new Category(121, "Libya", "LY"));
		list.add(new Category(122, "Liechtenstein", "LI"));
		list.add(new Category(123, "Lithuania", "LT"));
		list.add(new Category(124, "Luxembourg", "LU"));
		list.add(new Category(125, "Macao", "MO"));
		list.add(new Category(126, "Macedonia (the former Yugoslav Republic of)", "MK"));
		list.add(new Category(127, "Madagascar", "MG"));
		list.add(new Category(128, "Malawi", "MW"));
		list.add(new Category(129, "Malaysia", "MY"));
		list.add(new Category(130, "Maldives", "MV"));
		list.add(new Category(131, "Mali", "ML"));
		list.add(new Category(132, "Malta", "MT"));
		list.add(new Category(133, "Marshall Islands (the)", "MH"));
		list.add(new Category(134, "Martinique", "MQ"));
		list.add(new Category(135, "Mauritania", "MR"));
		list.add(new Category(136, "Mauritius", "MU"));
		list.add(new Category(137, "Mayotte", "YT"));
		list.add(new Category(138, "Mexico", "MX"));
		list.add(new Category(139, "Micronesia (Federated States of)", "FM"));
		list.add(new Category(140, "Moldova (the Republic of)", "MD"));
		list.add(new Category(141, "Monaco", "MC"));
		list.add(new Category(142, "Mongolia", "MN"));
		list.add(new Category(143, "Montenegro", "ME"));
		list.add(new Category(144, "Montserrat", "MS"));
		list.add(new Category(145, "Morocco", "MA"));
		list.add(new Category(146, "Mozambique", "MZ"));
		list.add(new Category(147, "Myanmar", "MM"));
		list.add(new Category(148, "Namibia", "NA"));
		list.add(new Category(149, "Nauru", "NR"));
		list.add(new Category(150, "Nepal", "NP"));
		list.add(new Category(151, "Netherlands (the)", "NL"));
		list.add(new Category(152, "New Caledonia", "NC"));
		list.add(new Category(153, "New Zealand", "NZ"));
		list.add(new Category(154, "Nicaragua", "NI"));
		list.add(new Category(155, "Niger (the)", "NE"));
		list.add(new Category(156, "Nigeria", "NG"));
		list.add(new Category(157, "Niue", "NU"));
		list.add(new Category(158, "Norfolk Island", "NF"));
		list.add(new Category(159, "Northern Mariana Islands (the)", "MP"));
		list.add(new Category(160, "Norway", "NO"));
		list.add(new Category(161, "Oman", "OM"));
		list.add(new Category(162, "Pakistan", "PK"));
		list.add(new Category(163, "Palau", "PW"));
		list.add(new Category(164, "Panama", "PA"));
		list.add(new Category(165, "Papua New Guinea", "PG"));
		list.add(new Category(166, "Paraguay", "PY"));
		list.add(new Category(167, "Peru", "PE"));
		list.add(new Category(168, "Philippines (the)", "PH"));
		list.add(new Category(169, "Poland", "PL"));
		list.add(new Category(170, "Portugal", "PT"));
		list.add(new Category(171, "Puerto Rico", "PR"));
		list.add(new Category(172, "Qatar", "QA"));
		list.add(new Category(173, "Réunion", "RE"));
		list.add(new Category(174, "Romania", "RO"));
		list.add(new Category(175, "Russian Federation (the)", "RU"));
		list.add(new Category(176, "Rwanda", "RW"));
		list.add(new Category(177, "Saint Barthélemy", "BL"));
		list.add(new Category(178, "Saint Helena, Ascension and Tristan da Cunha", "SH"));
		list.add(new Category(179, "Saint Kitts and Nevis", "KN"));
		list.add(new Category(180, "Saint Lucia", "LC"));
		list.add(new Category(181, "Saint Martin (French part)", "MF"));
		list.add(new Category(182, "Saint Pierre and Miquelon", "PM"));
		list.add(new Category(183, "Saint Vincent and the Grenadines", "VC"));
		list.add(new Category(184, "Samoa", "WS"));
		list.add(new Category(185, "San Marino", "SM"));
		list.add(new Category(186, "Sao Tome and Principe", "ST"));
		list.add(new Category(187, "Saudi Arabia", "SA"));
		list.add(new Category(188, "Senegal", "SN"));
		list.add(new Category(189, "Serbia", "RS"));
		list.add(new Category(190, "Seychelles", "SC"));
		list.add(new Category(191, "Sierra Leone", "SL"));
		list.add(new Category(192, "Singapore", "SG"));
		list.add(new Category(193, "Sint Maarten (Dutch part)", "SX"));
		list.add(new Category(194, "Slovakia", "SK"));
		list.add(new Category(195, "Slovenia", "SI"));
		list.add(new Category(196, "Solomon Islands", "SB"));
		list.add(new Category(197, "Somalia", "SO"));
		list.add(new Category(198, "South Africa", "ZA"));
		list.add(new Category(199, "Spain", "ES"));
		list.add(new Category(200, "Sri Lanka", "LK"));
		list.add(new Category(201, "Sudan (the)", "SD"));
		list.add(new Category(202, "Suriname", "SR"));
		list.add(new Category(203, "Svalbard and Jan Mayen", "SJ"));
		list.add(new Category(204, "Swaziland", "SZ"));
		list.add(new Category(205, "Sweden", "SE"));
		list.add(new Category(206, "Switzerland", "CH"));
		list.add(new Category(207, "Syrian Arab Republic", "SY"));
		list.add(new Category(208, "Taiwan (Province of China)", "TW"));
		list.add(new Category(209, "Tajikistan", "TJ"));
		// Naming style varies: this entry uses a comma form where similar entries use parentheses,
		// so no single rule parses every name.
		list.add(new Category(210, "Tanzania, United Republic of", "TZ"));
		list.add(new Category(211, "Thailand", "TH"));
		list.add(new Category(212, "Timor-Leste", "TL"));
		list.add(new Category(213, "Togo", "TG"));
		list.add(new Category(214, "Tonga", "TO"));
		list.add(new Category(215, "Trinidad and Tobago", "TT"));
		list.add(new Category(216, "Tunisia", "TN"));
		list.add(new Category(217, "Turkey", "TR"));
		list.add(new Category(218, "Turkmenistan", "TM"));
		list.add(new Category(219, "Turks and Caicos Islands (the)", "TC"));
		list.add(new Category(220, "Tuvalu", "TV"));
		list.add(new Category(221, "Uganda", "UG"));
		list.add(new Category(222, "Ukraine", "UA"));
		list.add(new Category(223, "United Arab Emirates (the)", "AE"));
		// The United Kingdom entry is the last one whose index equals its id minus one: id 224 at
		// index 223.
		list.add(new Category(224, "United Kingdom", "GB"));
		// The shared constant, id 0, takes index 224, and every entry after it has an index equal
		// to its id. As a result, ids are not in list order, and a lookup by id cannot use one
		// index formula across the whole list.
		list.add(UNITED_STATES);
		// Uruguay, id 225, sits at index 225 because the inserted constant shifted it by one.
		list.add(new Category(225, "Uruguay", "UY"));
		list.add(new Category(226, "Uzbekistan", "UZ"));
		list.add(new Category(227, "Vanuatu", "VU"));
		list.add(new Category(228, "Venezuela (Bolivarian Republic of)", "VE"));
		list.add(new Category(229, "Viet Nam", "VN"));
		list.add(new Category(230, "Virgin Islands (British)", "VG"));
		list.add(new Category(231, "Virgin Islands (U.S.)", "VI"));
		list.add(new Category(232, "Wallis and Futuna", "WF"));
		list.add(new Category(233, "Western Sahara", "EH"));
		list.add(new Category(234, "Yemen", "YE"));
		list.add(new Category(235, "Zambia", "ZM"));
		// The last entry is id 236 at index 236, which gives a list size of 237.
		list.add(new Category(236, "Zimbabwe", "ZW"));

		// The list keeps the insertion order above; nothing sorts it afterwards.
		return list;
	}
}
