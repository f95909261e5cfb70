package io.evnera.absolut.util;

import java.io.UnsupportedEncodingException;

/**
 * Escape decoder.
 */
public class EscapeDecoder {

    /*
     * Where prefix occurs, the two hex digits two to three chars after its start become one byte;
     * other text is encoded with the named charset.
     */
    public static String decodeEscaped(String input, String prefix, String decodeType) {
        String substring;
        String buffer;
        String decodedString;
        byte[] inputAsBytes;
        byte[] decodedByteArray;
        int substringIndex;
        char currentChar;
        int currentPosition = 0;
        int currentBytePosition = 0;
        // An escape writes one byte per four chars and plain text at most four bytes per char, so
        // four times the input length bounds the output array.
        int buferSize = input.length();
        byte thisByte;

        decodedByteArray = new byte[buferSize * 4];

        while (currentPosition < buferSize) {
            substring = input.substring(currentPosition);

            substringIndex = substring.indexOf(prefix);

            if (substringIndex == 0) {
                // The prefix is taken as two characters: the hex digits sit at offsets 2 and 3,
                // and the step is 4. e.g. with prefix "\x", "\x41b" decodes to "Ab".
                substring = input.substring(currentPosition + 2, currentPosition + 4);

                // Non-hex digits throw NumberFormatException, and fewer than two chars after the
                // prefix throw StringIndexOutOfBoundsException; neither is caught.
                currentChar = (char) Integer.parseInt(substring, 16);

                thisByte = (byte) currentChar;

                decodedByteArray[currentBytePosition++] = thisByte;

                currentPosition += 4;
            } else {
                if (substringIndex == -1) {
                    // With no prefix left, the rest of the input is copied as plain text.
                    substringIndex = input.substring(currentPosition).length();
                }

                buffer = input.substring(currentPosition, currentPosition + substringIndex);

                try {
                    inputAsBytes = buffer.getBytes(decodeType);

                    for (int indexByte = 0; indexByte < inputAsBytes.length; indexByte++) {
                        decodedByteArray[currentBytePosition++] = inputAsBytes[indexByte];
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                currentPosition += substringIndex;
            }
        }

        try {
            // Only the bytes written are decoded; the unused tail of the array is ignored.
            decodedString = new String(decodedByteArray, 0, currentBytePosition, decodeType);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // An unknown charset makes the whole result empty.
            decodedString = "";
        }

        return decodedString;
    }

}
