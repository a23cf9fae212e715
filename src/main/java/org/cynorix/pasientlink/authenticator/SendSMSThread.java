package org.cynorix.pasientlink.authenticator;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * This thread calls an external command in order to send GSM network SMS
 * messages asynchronously. All threads created by Utility share the same
 * semaphore, making sure that only one thread in this class sends at a time.
 */

class SendSMSThread extends Thread {

    /** the sending of a SMS message is performed by an external command in /bin/sh */
    private static String SENDSMS_MESSAGE_HEADER = Utility.getConfiguration().getProperty("sms_message_header");
    /**
     * Header and footer are read once, when this class is first initialized, so Utility must have
     * loaded its configuration before then. Later changes to the properties are not seen.
     */
    private static String SENDSMS_MESSAGE_FOOTER = Utility.getConfiguration().getProperty("sms_message_footer");

    private static final String SENDSMS_COMMAND_SH = "/bin/sh";
    private static final String SENDSMS_COMMAND_SH_PARAMETER = "-c";
    /**
     * The command is put unquoted into the shell line, so it may carry its own arguments.
     */
    private static final String SENDSMS_EXTERNAL_COMMAND = Utility.getConfiguration().getProperty("gsmsendsms_command");
        
    private Object semaphore;
    private String singleUsePassword;
    private String GSMSubscriberID;
    private String userID;
    private Logger logger;

    /**
     * Creates a thread that sends the single use password of the request
     * to the given GSM subscriber.
     *
     * @param     mySemaphore          semaphore for thread synchronizing.
     * @param     myRequest            request message
     * @param     myGSMSubscriberID    The intended receiver of the SMS
     */
    public SendSMSThread(Object mySemaphore, Request myRequest, String myGSMSubscriberID) {
        super("SendSMSThread");
        this.semaphore = mySemaphore;
        // Password and user ID are copied here, in the creating thread, so run never reads the
        // request itself.
        this.singleUsePassword = myRequest.getSingleUsePassword();
        this.GSMSubscriberID = myGSMSubscriberID;
        this.userID = myRequest.getUserID();
        this.logger = Utility.getLogger();
    }

    /**
     * The program body. Sends the GSM-SMS notification message and logs the outcome.
     */
    public void run() {
        // These checks run on the sending thread. A failure is only logged, because the caller has
        // already had true back from sendSMSNotification.
        if((semaphore != null) &&
           (singleUsePassword != null) &&
           (GSMSubscriberID != null)) {

            // synchronize on semaphore, prohibiting two threads to send
            // at the same time
            synchronized(semaphore) {
                // The footer is appended with no separator. For example, header "Code:", password
                // "123456" and footer "." give "Code: 123456.".
                String SMSMessage = SENDSMS_MESSAGE_HEADER + " " + singleUsePassword + SENDSMS_MESSAGE_FOOTER;
                // sh -c takes the whole command as one string. Quoting keeps the subscriber ID and
                // the message as one argument each, even with spaces or quotes in them.
                String [] execString = {SENDSMS_COMMAND_SH, 
                                        SENDSMS_COMMAND_SH_PARAMETER, 
                                        SENDSMS_EXTERNAL_COMMAND + " " + shellQuote(GSMSubscriberID) + " " + shellQuote(SMSMessage)};
                Process myProcess = null;
                try {
                    // the command's output is not read: discard it, so the command cannot block on a full pipe
                    myProcess = new ProcessBuilder(execString).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                    // Closing stdin gives the command end of input at once instead of leaving it
                    // waiting for input.
                    myProcess.getOutputStream().close();
                    // Waiting inside the synchronized block holds the semaphore until the command
                    // exits, so the next thread cannot start its command earlier.
                    int exitValue = myProcess.waitFor();
                                        
                    if (exitValue == 0) {
                        logger.info("Completed sending of GSM-SMS for UserID '" + userID + "' to subscriber_id " + GSMSubscriberID);
                    } else {
                        logger.fatal("Failed sending GSM-SMS to UserID '" + userID + "', subscriber_id " + GSMSubscriberID + 
                                     ". Exit val from gsmsendsms-command: " + exitValue);
                    }
                } catch (IOException e) {
                    logger.fatal("Failed sending GSM-SMS message: " + e.getMessage());
                } catch (InterruptedException e) {
                    logger.fatal("Failed sending GSM-SMS message: " + e.getMessage());
                }
            }

        } else {
            if (semaphore == null) {
                logger.fatal("Semaphore for sending SMS is null");
            }
            if (singleUsePassword == null) {
                logger.error("Unable to send GSM-SMS message: Single use password is null");
            }
            if (GSMSubscriberID == null) {
                logger.error("Unable to send GSM-SMS message: GSM Subscriber ID is null");
            }
        }
    }

    /**
     * wraps a value in single quotes for /bin/sh, escaping embedded single quotes
     */
    private static String shellQuote(String value) {
        // For example, it's becomes 'it'\''s': the quote closes, an escaped quote follows, and the
        // quote reopens.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
