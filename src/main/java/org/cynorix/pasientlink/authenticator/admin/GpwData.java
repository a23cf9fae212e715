package org.cynorix.pasientlink.authenticator.admin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Trigram frequency table for {@link PronouncablePassword}: how often the
 * letters alphabet[c1], alphabet[c2], alphabet[c3] stand in a row in the
 * words of the word list shipped beside this class.
 */
public class GpwData
{
    /* word list, one lower case word a line */
    private static final String WORD_LIST = "gpw_words.txt";

    private long[][][] tris;
    private long sigma = 0;

    /**
     * Builds the table by counting the letter triples of every word in the word list.
     */
    public GpwData()
    {
        // The table holds n*n*n counts for an alphabet of n letters; 26 letters would give 17,576
        // longs.
        int n = PronouncablePassword.alphabet.length();
        tris = new long[n][n][n];

        // The name has no leading slash, so it resolves in this class's package.
        InputStream myStream = GpwData.class.getResourceAsStream(WORD_LIST);
        if (myStream == null)
            throw new IllegalStateException("Word list " + WORD_LIST + " not found");

        // Bytes outside ASCII decode to the replacement character, which is not in the alphabet,
        // so triples containing them are skipped.
        try (BufferedReader myReader = new BufferedReader(new InputStreamReader(myStream, "US-ASCII")))
        {
            String myWord;
            while ((myWord = myReader.readLine()) != null)
            {
                myWord = myWord.trim();
                // A word of length L yields L-2 triples, for example "table" gives tab, abl and
                // ble; words under three characters add nothing.
                for (int i = 0; i + 2 < myWord.length(); i++)
                {
                    int c1 = PronouncablePassword.alphabet.indexOf(myWord.charAt(i));
                    int c2 = PronouncablePassword.alphabet.indexOf(myWord.charAt(i + 1));
                    int c3 = PronouncablePassword.alphabet.indexOf(myWord.charAt(i + 2));
                    // indexOf is case sensitive, so triples with upper case letters, digits or
                    // other characters outside the alphabet are not counted.
                    if (c1 >= 0 && c2 >= 0 && c3 >= 0)
                    {
                        tris[c1][c2][c3]++;
                        sigma++;
                    }
                }
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Unable to read word list " + WORD_LIST + ": " + e.getMessage());
        }
    }

    /** @return how often alphabet[c1], alphabet[c2], alphabet[c3] stand in a row */
    public long get(int c1, int c2, int c3)
    {
        // Indices outside 0 to n-1, including the -1 that indexOf gives, throw
        // ArrayIndexOutOfBoundsException.
        return tris[c1][c2][c3];
    }

    /** @return the sum of all counts in the table */
    public long getSigma()
    {
        return sigma;
    }
}
