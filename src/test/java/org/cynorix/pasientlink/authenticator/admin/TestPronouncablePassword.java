/*
 * Checks that a generated password has three to six lower case letters followed by one or two
 * digits. Every three letters in a row must also have a count above zero in the trigram table
 * built from the word list.
 */
package org.cynorix.pasientlink.authenticator.admin;

import junit.framework.TestCase;

/**
 * tests that generated passwords are built from the trigrams of the word list
 */
public class TestPronouncablePassword extends TestCase {

    public TestPronouncablePassword(String name) {
        super(name);
    }

    public void testNextPassword() {
        String myPassword = new PronouncablePassword().nextPassword();
        assertTrue("Wrong password format: " + myPassword, myPassword.matches("[a-z]{3,6}[0-9]{1,2}"));

        GpwData myData = new GpwData();
        // The format check above puts the digits at the end, so removing them leaves the letters
        // in their order.
        String myLetters = myPassword.replaceAll("[0-9]", "");
        // Slides over each run of three letters; with three letters there is one run, with six
        // there are four.
        for (int i = 0; i + 2 < myLetters.length(); i++) {
            assertTrue("Trigram not in word list: " + myLetters.substring(i, i + 3),
                       myData.get(PronouncablePassword.alphabet.indexOf(myLetters.charAt(i)),
                                  PronouncablePassword.alphabet.indexOf(myLetters.charAt(i + 1)),
                                  PronouncablePassword.alphabet.indexOf(myLetters.charAt(i + 2))) > 0);
        }
    }
}
