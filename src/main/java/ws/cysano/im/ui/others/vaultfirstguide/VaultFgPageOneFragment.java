package ws.cysano.im.ui.others.vaultfirstguide;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ws.cysano.im.ui.login_registe.vault.VaultSetupPasswordActivity;
import ws.cysano.privatecall.R;

/**
 * One page of the vault first-run guide. The "Mode" value, 0 to 5, picks the page's text; the
 * last page has the start button, which opens sign-up.
 */
public class VaultFgPageOneFragment extends Fragment implements View.OnClickListener {
    private static final int LAST_MODE = 5;

    private int mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mode = bundle.getInt("Mode");
        } else if (savedInstanceState != null) {
            mode = savedInstanceState.getInt("Mode");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Mode", mode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vault_firstguide_page, container, false);
        String[] pages = getResources().getStringArray(R.array.vault_firstguide_pages);
        if (mode >= 0 && mode < pages.length) {
            ((TextView) view.findViewById(R.id.vault_firstguide_page_tv)).setText(pages[mode]);
        }
        if (mode == LAST_MODE) {
            Button startButton = (Button) view.findViewById(R.id.vault_firstguide_start_btn);
            startButton.setVisibility(View.VISIBLE);
            startButton.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.vault_firstguide_start_btn) {
            Intent intent = new Intent(getActivity(), VaultSetupPasswordActivity.class);
            intent.putExtra("activity", VaultFirstGuideActivity.class.getSimpleName());
            startActivity(intent);
            // Back from sign-up does not return to the guide.
            getActivity().finish();
        }
    }
}
