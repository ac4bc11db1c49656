/*
 * Pulls identity fields out of raw OCR text from an ID card. parse splits the text into trimmed,
 * non-empty lines, finds a 16-digit number in the full text, and reads name and address values
 * next to label words matched as upper-case substrings. A value comes from after a colon on the
 * label line or else from the next line, and lines that themselves hold label words are never
 * taken as values. The address is then split into a barangay, picked from a fixed list, and a
 * street remainder, and a name-shaped line is guessed when no labelled name is found.
 */
package com.example.myapplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhilIdOcrParser {

    /**
     * Mutable holder filled by parse; every field starts as an empty string rather than null, so
     * callers can test isEmpty directly.
     */
    public static class OcrResult {
        public String fullName = "";
        public String givenNames = "";
        public String lastName = "";
        public String middleName = "";
        public String nationalId = "";
        public String address = "";
        public String street = "";
        public String barangay = "";

        /**
         * True when any of six fields is non-empty; a result holding only middleName or barangay
         * counts as empty.
         */
        public boolean hasAnyField() {
            return !fullName.isEmpty()
                    || !givenNames.isEmpty()
                    || !lastName.isEmpty()
                    || !nationalId.isEmpty()
                    || !address.isEmpty()
                    || !street.isEmpty();
        }
    }

    /**
     * Searched in array order by splitAddress, and the first name found in the upper-cased address
     * wins, so earlier entries take priority when two appear.
     */
    private static final String[] BAGO_BARANGAYS = {
            "Abuanan",
            "Alianza",
            "Atipuluan",
            "Bacong-Montilla",
            "Bagroy",
            "Balingasag",
            "Binubuhan",
            "Busay",
            "Calumangan",
            "Caridad",
            "Don Jorge L. Araneta",
            "Dulao",
            "Ilijan",
            "Lag-Asan",
            "Ma-ao",
            "Mailum",
            "Malingin",
            "Napoles",
            "Pacol",
            "Poblacion",
            "Sagasa",
            "Sampinit",
            "Tabunan",
            "Taloc"
    };

    /**
     * Sixteen digits in four groups of four, each gap an optional hyphen or single space, e.g.
     * "1234 5678-9012 3456"; the word boundaries stop it matching inside a longer digit run.
     */
    private static final Pattern PCN_PATTERN = Pattern.compile(
            "\\b(\\d{4}[- ]?\\d{4}[- ]?\\d{4}[- ]?\\d{4})\\b");
    private static final Pattern SIXTEEN_DIGITS = Pattern.compile("\\b(\\d{16})\\b");

    /**
     * Label lists are matched as substrings of the upper-cased line, so they must be upper-case; a
     * GITNANG APELYIDO line also contains APELYIDO, and PANGALAN also matches MGA PANGALAN lines.
     */
    private static final String[] LAST_NAME_LABELS = {
            "APELYIDO", "LAST NAME", "LASTNAME", "SURNAME"
    };
    private static final String[] GIVEN_NAME_LABELS = {
            "MGA PANGALAN", "GIVEN NAME", "GIVEN NAMES", "FIRST NAME", "PANGALAN"
    };
    private static final String[] MIDDLE_NAME_LABELS = {
            "GITNANG APELYIDO", "MIDDLE NAME", "MIDDLENAME"
    };
    private static final String[] ADDRESS_LABELS = {
            "TIRAHAN", "ADDRESS", "TIRAHAN/ADDRESS"
    };

    /**
     * A line containing any of these, or REPUBLIKA or PHILIPPINE, is treated as a label and ends
     * an address block.
     */
    private static final String[] STOP_LABELS = {
            "APELYIDO", "MGA PANGALAN", "GITNANG",
            "PETSA", "DATE OF BIRTH", "KASARIAN", "SEX",
            "DIGITAL ID", "PHILIPPINE IDENTIFICATION"
    };

    public static OcrResult parse(String rawText) {
        OcrResult result = new OcrResult();
        // Null or blank input returns a result whose fields are all empty strings.
        if (rawText == null || rawText.trim().isEmpty()) {
            return result;
        }

        String text = rawText.replace('\r', '\n');
        List<String> lines = normalizeLines(text);

        result.nationalId = extractNationalId(text);

        String lastName = extractField(lines, LAST_NAME_LABELS);
        String givenNames = extractField(lines, GIVEN_NAME_LABELS);
        String middleName = extractField(lines, MIDDLE_NAME_LABELS);

        result.givenNames = buildGivenNames(givenNames, middleName);
        result.lastName = lastName;
        result.middleName = middleName;
        result.fullName = buildFullName(givenNames, middleName, lastName);
        result.address = extractAddress(lines);
        // Must run after address is set, since it reads address and fills barangay and street.
        splitAddress(result);

        // The line-based guess runs only when given, middle and last names all came back empty.
        if (result.fullName.isEmpty()) {
            result.fullName = guessNameFromLines(lines);
        }
        return result;
    }

    private static String buildGivenNames(String given, String middle) {
        StringBuilder sb = new StringBuilder();
        appendPart(sb, given);
        appendPart(sb, middle);
        return sb.toString().trim();
    }

    /**
     * Example: "123 Rizal St, Poblacion, Bago City" matches Poblacion; removing it and Bago City
     * leaves "123 Rizal St, ,", and stripping leading and trailing commas and spaces gives "123
     * Rizal St". If nothing is left, street falls back to the whole address.
     */
    private static void splitAddress(OcrResult result) {
        if (result.address.isEmpty()) {
            return;
        }
        String upper = result.address.toUpperCase(Locale.US);
        for (String brgy : BAGO_BARANGAYS) {
            if (upper.contains(brgy.toUpperCase(Locale.US))) {
                result.barangay = brgy;
                break;
            }
        }
        String street = result.address;
        if (!result.barangay.isEmpty()) {
            // Pattern.quote keeps the dot in names like Don Jorge L. Araneta literal, and (?i)
            // matches the case-insensitive search above.
            street = street.replaceAll("(?i)" + Pattern.quote(result.barangay), "").trim();
        }
        street = street.replaceAll("(?i)Bago City", "").trim();
        street = street.replaceAll("(?i)Negros Occidental", "").trim();
        street = street.replaceAll("^[,\\s]+", "").replaceAll("[,\\s]+$", "").trim();
        if (street.isEmpty()) {
            street = result.address;
        }
        result.street = street;
    }

    private static List<String> normalizeLines(String text) {
        List<String> out = new ArrayList<>();
        for (String line : text.split("\n")) {
            String trimmed = line.trim().replaceAll("\\s{2,}", " ");
            if (!trimmed.isEmpty()) {
                out.add(trimmed);
            }
        }
        return out;
    }

    private static String extractNationalId(String text) {
        Matcher pcn = PCN_PATTERN.matcher(text);
        if (pcn.find()) {
            return formatPcn(pcn.group(1));
        }
        // Fallback for groups split by other characters or line breaks; since compact holds only
        // digits, its word boundaries sit only at its ends, so this matches only when the whole
        // text has exactly 16 digits.
        String compact = text.replaceAll("[^0-9]", "");
        Matcher digits = SIXTEEN_DIGITS.matcher(compact);
        if (digits.find()) {
            return formatPcn(digits.group(1));
        }
        return "";
    }

    /**
     * Exactly 16 digits become four hyphen-separated groups, e.g. 1234567890123456 gives
     * 1234-5678-9012-3456; otherwise spaces become hyphens.
     */
    private static String formatPcn(String raw) {
        String digits = raw.replaceAll("[^0-9]", "");
        if (digits.length() != 16) {
            return raw.replace(" ", "-").trim();
        }
        return digits.substring(0, 4) + "-" + digits.substring(4, 8) + "-"
                + digits.substring(8, 12) + "-" + digits.substring(12, 16);
    }

    private static String buildFullName(String first, String middle, String last) {
        StringBuilder sb = new StringBuilder();
        appendPart(sb, first);
        appendPart(sb, middle);
        appendPart(sb, last);
        return sb.toString().trim();
    }

    private static void appendPart(StringBuilder sb, String part) {
        if (part == null || part.isEmpty()) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(' ');
        }
        sb.append(part);
    }

    /**
     * Scans lines top to bottom and labels in list order, returning the first usable value; an
     * inline or next-line value that is itself a label line is rejected and the search continues.
     * Returns an empty string when no label yields a value.
     */
    private static String extractField(List<String> lines, String[] labels) {
        for (int i = 0; i < lines.size(); i++) {
            String upper = lines.get(i).toUpperCase(Locale.US);
            for (String label : labels) {
                if (!upper.contains(label)) {
                    continue;
                }
                String inline = valueAfterColon(lines.get(i));
                if (!inline.isEmpty() && !isLabelLine(inline)) {
                    return cleanName(inline);
                }
                if (i + 1 < lines.size()) {
                    String next = lines.get(i + 1).trim();
                    if (!next.isEmpty() && !isLabelLine(next)) {
                        return cleanName(next);
                    }
                }
            }
        }
        return "";
    }

    /**
     * Unlike extractField, the first line containing an address label ends the search even if
     * nothing is collected.
     */
    private static String extractAddress(List<String> lines) {
        for (int i = 0; i < lines.size(); i++) {
            String upper = lines.get(i).toUpperCase(Locale.US);
            for (String label : ADDRESS_LABELS) {
                if (!upper.contains(label)) {
                    continue;
                }
                StringBuilder address = new StringBuilder();
                String inline = valueAfterColon(lines.get(i));
                if (!inline.isEmpty() && !isLabelLine(inline)) {
                    address.append(inline);
                }
                // Collects at most four following lines, joined with ", ", stopping early at a
                // label line or a mostly-digit line.
                for (int j = i + 1; j < lines.size() && j <= i + 4; j++) {
                    String line = lines.get(j);
                    if (isLabelLine(line) || isMostlyDigits(line)) {
                        break;
                    }
                    if (address.length() > 0) {
                        address.append(", ");
                    }
                    address.append(line);
                }
                return address.toString().trim();
            }
        }
        // Without an address label, the first line mentioning BAGO together with NEGROS or CITY
        // becomes the whole address.
        for (String line : lines) {
            String upper = line.toUpperCase(Locale.US);
            if (upper.contains("BAGO") && (upper.contains("NEGROS") || upper.contains("CITY"))) {
                return line.trim();
            }
        }
        return "";
    }

    private static String guessNameFromLines(List<String> lines) {
        for (String line : lines) {
            if (isLabelLine(line) || isMostlyDigits(line) || line.length() < 5) {
                continue;
            }
            // Needs a leading letter plus at least four letters, spaces or . , ' - characters, and
            // two or more words, e.g. "JUAN DELA CRUZ" qualifies but "DELACRUZ" does not.
            if (line.matches("^[A-Za-z][A-Za-z .,'-]{4,}$")
                    && line.split("\\s+").length >= 2) {
                return cleanName(line);
            }
        }
        return "";
    }

    /**
     * Returns the trimmed text after the first colon, e.g. "APELYIDO: DELA CRUZ" gives "DELA
     * CRUZ"; empty when there is no colon or it is the last character.
     */
    private static String valueAfterColon(String line) {
        int idx = line.indexOf(':');
        if (idx >= 0 && idx < line.length() - 1) {
            return line.substring(idx + 1).trim();
        }
        return "";
    }

    private static boolean isLabelLine(String line) {
        String upper = line.toUpperCase(Locale.US);
        for (String stop : STOP_LABELS) {
            if (upper.contains(stop)) {
                return true;
            }
        }
        return upper.contains("REPUBLIKA") || upper.contains("PHILIPPINE");
    }

    /**
     * Compares against half the length by integer division, e.g. "12 Main" has 2 digits versus 7/2
     * = 3 and returns false; an empty line returns false.
     */
    private static boolean isMostlyDigits(String line) {
        int digits = 0;
        for (char c : line.toCharArray()) {
            if (Character.isDigit(c)) {
                digits++;
            }
        }
        return digits > line.length() / 2;
    }

    private static String cleanName(String name) {
        return name.replaceAll("\\s{2,}", " ").trim();
    }
}
