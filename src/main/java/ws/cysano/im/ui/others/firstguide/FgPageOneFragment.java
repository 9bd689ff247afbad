/*
 * Shows one page of the first-run guide, choosing its layout from an integer mode that the pager
 * adapter puts in the fragment's arguments. onCreate picks the layout id and onCreateView inflates
 * it. Only the last page (mode 3) wires a start button, which opens WelcomeActivity and finishes
 * the hosting guide activity. On pause and on resume the fragment passes its class name to the
 * shared SingletonHelper instance.
 */
package ws.cysano.im.ui.others.firstguide;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ws.cysano.im.singleton.SingletonHelper;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.privatecall.R;

public class FgPageOneFragment extends Fragment implements
          View.OnClickListener {
    /**
     * Layout that onCreateView inflates. It stays 0 when no mode is found or the mode lies outside
     * 0 to 3, so onCreate has to set it before the view is built.
     */
    private int layoutResId;
    private Button startButton;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Arguments take priority: saved state is read only when the fragment was created without
        // an arguments bundle.
        Bundle bundle = getArguments();
        if (bundle != null) {
            int mode = bundle.getInt("Mode");
            setLayoutForMode(mode);
        } else if (savedInstanceState != null) {
            int mode = savedInstanceState.getInt("Mode");
            setLayoutForMode(mode);
        }
    }
    
    /**
     * Maps the mode to a layout. For example, mode 2 selects firstguide_page25_layout; any other
     * value leaves layoutResId unchanged.
     */
    private void setLayoutForMode(int mode) {
        switch (mode) {
            case 0:
                layoutResId = R.layout.firstguide_page1_layout;
                break;
                
            case 1:
                layoutResId = R.layout.firstguide_page2_layout;
                break;
                
            case 2:
                layoutResId = R.layout.firstguide_page25_layout;
                break;
                
            case 3:
                layoutResId = R.layout.firstguide_page3_layout;
                break;
                
            default:
                break;
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putInt("Mode", layoutResId);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutResId, null);
        
        // Only the final page has a start button, so the other layouts are not searched for it.
        if (layoutResId == R.layout.firstguide_page3_layout) {
            startButton = (Button) view.findViewById(R.id.page3_start_btn);
            startButton.setOnClickListener(this);
        }
        
        return view;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        SingletonHelper.getInstance().setCampaign("FgPageOneFragment");
    }
    
    @Override
    public void onResume() {

        super.onResume();
        SingletonHelper.getInstance().setChannel("FgPageOneFragment");
    }
    
    @Override
    public void onClick(View view) {
        // Opens the welcome screen and then finishes the host activity, so going back does not
        // return to the guide.
        switch (view.getId()) {
            case R.id.page3_start_btn:
                Intent intent = new Intent();
                intent.setClass(getActivity().getApplicationContext(), WelcomeActivity.class);
                startActivity(intent);
                getActivity().finish();
                break;
                
            default:
                break;
        }
    }
}
