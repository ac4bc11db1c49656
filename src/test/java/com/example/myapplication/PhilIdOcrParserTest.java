/*
 * Feeds raw OCR text from ID cards to PhilIdOcrParser.parse and checks the fields it pulls out.
 * The cases run from a clean labelled card, through noisy spacing, inline values and CRLF line
 * ends, to unlabelled text and an address in another city. They end with null and blank input.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PhilIdOcrParserTest {

    @Test
    public void typicalPhilIdWithBagoAddressFillsEveryField() {
        PhilIdOcrParser.OcrResult r = PhilIdOcrParser.parse(String.join("\n",
                "REPUBLIKA NG PILIPINAS",
                "Republic of the Philippines",
                "PAMBANSANG PAGKAKAKILANLAN",
                "Philippine Identification Card",
                "1234-5678-9012-3456",
                "Apelyido/Last Name",
                "DELA CRUZ",
                "Mga Pangalan/Given Names",
                "JUAN",
                "Gitnang Apelyido/Middle Name",
                "SANTOS",
                "Petsa ng Kapanganakan/Date of Birth",
                "JANUARY 01, 1990",
                "Tirahan/Address",
                "123 RIZAL ST, POBLACION",
                "BAGO CITY, NEGROS OCCIDENTAL"));

        // Labels sit on their own line with the value on the next line. The card number is taken
        // from its own line.
        assertEquals("1234-5678-9012-3456", r.nationalId);
        assertEquals("DELA CRUZ", r.lastName);
        assertEquals("SANTOS", r.middleName);
        // givenNames includes the middle name, so the full name reads given, middle, then last.
        assertEquals("JUAN SANTOS", r.givenNames);
        assertEquals("JUAN SANTOS DELA CRUZ", r.fullName);
        // The address lines after the label are joined with ", ".
        assertEquals("123 RIZAL ST, POBLACION, BAGO CITY, NEGROS OCCIDENTAL", r.address);
        // The barangay is matched inside the address and returned in title case; street is the
        // text before it.
        assertEquals("Poblacion", r.barangay);
        assertEquals("123 RIZAL ST", r.street);
    }

    @Test
    public void noisyScanWithInlineValuesAndSpacedNumberIsStillRead() {
        PhilIdOcrParser.OcrResult r = PhilIdOcrParser.parse(
                "Philippine Identification Card\r\n\r\n"
                        + "PCN  1234 5678 9012 3456\r\n"
                        + "Surname:  DELA   CRUZ\r\n"
                        + "Given Names: JUAN  MIGUEL\r\n"
                        + "Middle Name:\r\n"
                        + "Sex: M\r\n"
                        + "Address: Purok 3, brgy. ma-ao\r\n"
                        + "   bago city,  negros occidental  \r\n"
                        + "2024-01-15");

        // A space-separated number is rewritten into dash groups, and runs of spaces inside values
        // collapse to one.
        assertEquals("1234-5678-9012-3456", r.nationalId);
        assertEquals("DELA CRUZ", r.lastName);
        assertEquals("JUAN MIGUEL", r.givenNames);
        // The empty inline middle name stays empty rather than taking the next line, and the
        // address stops before the trailing date line.
        assertEquals("", r.middleName);
        assertEquals("JUAN MIGUEL DELA CRUZ", r.fullName);
        assertEquals("Purok 3, brgy. ma-ao, bago city, negros occidental", r.address);
        // "ma-ao" is title-cased as "Ma-ao" with its hyphen kept, and street keeps the text up to
        // and including "brgy.".
        assertEquals("Ma-ao", r.barangay);
        assertEquals("Purok 3, brgy.", r.street);
    }

    @Test
    public void unlabelledScanFallsBackToNameLineWrappedNumberAndCityLine() {
        PhilIdOcrParser.OcrResult r = PhilIdOcrParser.parse(String.join("\n",
                "REPUBLIKA NG PILIPINAS",
                "1234-5678-",
                "9012-3456",
                "Maria Clara Reyes",
                "Brgy. Taloc, Bago City"));

        // A number wrapped over two lines is rejoined. With no labels the name-like line becomes
        // fullName, while lastName stays empty.
        assertEquals("1234-5678-9012-3456", r.nationalId);
        assertEquals("Maria Clara Reyes", r.fullName);
        assertEquals("", r.lastName);
        assertEquals("Brgy. Taloc, Bago City", r.address);
        assertEquals("Taloc", r.barangay);
        assertEquals("Brgy.", r.street);
    }

    @Test
    public void addressOutsideBagoHasNoBarangayAndBlankTextHasNoFields() {
        PhilIdOcrParser.OcrResult r = PhilIdOcrParser.parse(String.join("\n",
                "Apelyido/Last Name: REYES",
                "Mga Pangalan/Given Names: ANA",
                "Tirahan/Address: 45 Lacson St, Brgy. Villamonte, Bacolod City, Negros Occidental",
                "Petsa ng Kapanganakan/Date of Birth: 1990-01-01"));

        assertEquals("ANA REYES", r.fullName);
        assertEquals("", r.nationalId);
        // No barangay is matched for an address in another city, and street is the address without
        // its last comma part.
        assertEquals("", r.barangay);
        assertEquals("45 Lacson St, Brgy. Villamonte, Bacolod City", r.street);

        // Null input and whitespace-only input both give a result with no field set.
        assertFalse(PhilIdOcrParser.parse(null).hasAnyField());
        assertFalse(PhilIdOcrParser.parse(" \n ").hasAnyField());
    }
}
