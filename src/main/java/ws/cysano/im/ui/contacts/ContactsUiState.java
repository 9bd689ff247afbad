package ws.cysano.im.ui.contacts;

/**
 * State of the contacts screens shared with background work. refreshRequested is set when the
 * contact upload starts, so the contact list is reloaded with the uploaded state.
 */
public class ContactsUiState {
	public static volatile boolean refreshRequested = false;
}
