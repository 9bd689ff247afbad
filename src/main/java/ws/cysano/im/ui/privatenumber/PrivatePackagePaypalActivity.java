package ws.cysano.im.ui.privatenumber;

import ws.cysano.im.model.purchase.PayMainActivity;

/**
 * PayPal payment of a calling plan or storage package. The starters pass what PayMainActivity
 * reads ("planId", "price", "tag", "receiver_user_id", "orderAction") and also the plan's
 * "packageName"; the payment and its result are PayMainActivity's.
 */
public class PrivatePackagePaypalActivity extends PayMainActivity {
}
