package org.cynorix.pasientlink.authenticator.admin;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

/**
 * Generates pronounceable passwords from a trigram frequency table.
 * The password consists of 6 lower case letters followed by a random
 * number below 99.
 */
public class PronouncablePassword 
{
    private static GpwData data = null;  
    
    /* Alphabet list used to generate passwords */
    static final String alphabet = "abcdefghijklmnopqrstuvwxyz";
    /* the secure random algorithm and provider */
    private final static String SECURE_RANDOM_ALGORITHM = "SHA1PRNG";
    private final static String SECURE_RANDOM_PROVIDER = "SUN";

    private SecureRandom randomizer;

    /**
     * The trigram table is static and built by the first instance only; later instances share it.
     */
    public PronouncablePassword()
    {
        if (data==null)
            data = new GpwData();

        try 
        {
            // If the algorithm or provider is missing, the exception is ignored and randomizer
            // stays null.
            randomizer = SecureRandom.getInstance(SECURE_RANDOM_ALGORITHM, SECURE_RANDOM_PROVIDER);
        } 
        catch(NoSuchProviderException e ) 
        {
        } 
        catch(NoSuchAlgorithmException e) 
        {
        }
    }

    public static void main(String[] args) 
    {
        PronouncablePassword me = new PronouncablePassword();
        System.out.println (me.nextPassword());
    }
    
    /** All that public interface does */
    public String nextPassword()
    {
        int c1, c2, c3;
        int pwl = 6; 
        int nchar;
        long ranno, sum = 0;
        double pik;
        StringBuffer password;

        password = new StringBuffer(pwl);

        // The first trigram is drawn with probability proportional to its count: ranno falls in
        // [0, sigma), and the first cell whose running sum exceeds it is taken.
        pik = randomizer.nextDouble();
        ranno = (long) (pik * data.getSigma());

        /* invert the trigram table */
        sum = 0;
        // not /fast/ but fast enough
        for (c1 = 0; c1 < alphabet.length(); c1++) 
        {
            for (c2 = 0; c2 < alphabet.length(); c2++) 
            {
                for (c3 = 0; c3 < alphabet.length(); c3++) 
                {
                    sum += data.get(c1, c2, c3);
                    if (sum > ranno) 
                    {
                        /* use this one */
                        password.append(alphabet.charAt(c1));
                        password.append(alphabet.charAt(c2));
                        password.append(alphabet.charAt(c3));
                        // Setting all three counters to the alphabet length ends all three loops
                        // after this match.
                        c1 = alphabet.length();
                        c2 = alphabet.length();
                        c3 = alphabet.length();
                    }
                }
            }
        }

        /* now start using it */
        for (nchar = 3; nchar < pwl; nchar++) 
        {
            /* for each letter to be used */
            c1 = alphabet.indexOf(password.charAt(nchar - 2));
            c2 = alphabet.indexOf(password.charAt(nchar - 1));
            sum = 0;
            for (c3 = 0; c3 < alphabet.length(); c3++)
            	sum += data.get(c1, c2, c3);
            // When no letter follows the last two, the password stops short of six letters.
            if (sum == 0)
            {
                break; /* can't go past sequence of 3 */
            }
            
            pik = randomizer.nextDouble();
            // For example, a sum of 40 gives ranno in 0..39, so a letter with count 10 is picked
            // 10 times in 40.
            ranno = (long) (pik * sum);
            sum = 0;
            for (c3 = 0; c3 < alphabet.length(); c3++) 
            {
                sum += data.get(c1, c2, c3);
                if (sum > ranno) 
                {
                    /* place in string */
                    password.append(alphabet.charAt(c3));
                    // Ends the loop so only one letter is added per position.
                    c3 = alphabet.length();
                }
            }
        }
        
        // nextInt(99) yields 0 to 98, appended in decimal with no padding, so the suffix is one or
        // two digits.
        return password.toString()+randomizer.nextInt(99);
    }
}
