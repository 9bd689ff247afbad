/*
 * Static strings that SendTwitterActivity reads when building its Twitter OAuth configuration: a
 * preference name and the consumer key and secret.
 */
package ws.cysano.im.ui.twitter;

/**
 * Container class to group constant values used in application.
 * According to the registered application in twitter to provide these two values
 *
 */
public class TwitterConfig {

    // Preference Constants
    public static String prefsName = "twitter_oauth";

    // Twitter Constants
    public static String consumerKey          = "YOUR_TWITTER_CONSUMER_KEY";// Put your consumer key here
    public static String consumerSecret       = "YOUR_TWITTER_CONSUMER_SECRET";// Put your consumer secret here
}
