package ws.cysano.im.net;

/**
 * The weibo account a request is made for. The requests of this app all act for the account of
 * the current token, so none of them names one.
 */
public class SinaAccount {
}
