/*
 * Shows three font-size choices with a check mark on the selected one and stores the choice in the
 * current user's chat settings record as level 0, 1 or 2. initViews marks the stored level when
 * the screen opens; each click moves the mark and writes the new level at once, so there is no
 * separate save step.
 */
package ws.cysano.im.ui.others;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ws.cysano.im.database3.ChatPersonalSetDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.RecordInfo;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class ChatFontSizeActivity extends BaseActivity implements View.OnClickListener {

    private Button backButton;

    private RelativeLayout normalLayout;

    private RelativeLayout middleLayout;

    private RelativeLayout largeLayout;
    
    private ImageView normalCheck;

    private ImageView middleCheck;

    private ImageView largeCheck;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_font_set);
       
        initViews();
    }

    /**
     * Only the check for the stored level is made visible here; the other two keep the visibility
     * the layout gives them. Any level other than 0 or 1 shows the large mark, e.g. a level of 5
     * marks large.
     */
    private void initViews() {
        backButton = (Button) findViewById(R.id.appearance_fontsize_back_btn);
        backButton.setOnClickListener(this);
        normalLayout = (RelativeLayout) findViewById(R.id.appear_fontsize_normal_relativelayout);
        normalLayout.setOnClickListener(this);

        middleLayout = (RelativeLayout) findViewById(R.id.appear_fontsize_middle_relativelayout);
        middleLayout.setOnClickListener(this);
        largeLayout = (RelativeLayout) findViewById(R.id.appear_fontsize_large_relativelayout);
        largeLayout.setOnClickListener(this);
        // 选中标志
        normalCheck = (ImageView) findViewById(R.id.appear_fontsize_normal_imageview);
        middleCheck = (ImageView) findViewById(R.id.appear_fontsize_middle_imageview);
        largeCheck = (ImageView) findViewById(R.id.appear_fontsize_large_imageview);

        // 标记选中项
        RecordInfo chatSettingInfo = ChatPersonalSetDao.getChatPersonalSet(this,
                AppDataManager.peekInstance().getCurrentUserId());
        if (chatSettingInfo.level == 0) {// 正常
            normalCheck.setVisibility(View.VISIBLE);
        } else if (chatSettingInfo.level == 1) {// 中号
            middleCheck.setVisibility(View.VISIBLE);
        } else {// 大号
            largeCheck.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.appearance_fontsize_back_btn:
                finish();
                break;
            case R.id.appear_fontsize_normal_relativelayout:
                normalCheck.setVisibility(View.VISIBLE);
                middleCheck.setVisibility(View.INVISIBLE);
                largeCheck.setVisibility(View.INVISIBLE);
                ChatPersonalSetDao.updateFontSize(this, AppDataManager.peekInstance()
                        .getCurrentUserId(), 0);
                break;

            case R.id.appear_fontsize_middle_relativelayout:
                normalCheck.setVisibility(View.INVISIBLE);
                middleCheck.setVisibility(View.VISIBLE);
                largeCheck.setVisibility(View.INVISIBLE);
                ChatPersonalSetDao.updateFontSize(this, AppDataManager.peekInstance()
                        .getCurrentUserId(), 1);
                break;

            case R.id.appear_fontsize_large_relativelayout:
                normalCheck.setVisibility(View.INVISIBLE);
                middleCheck.setVisibility(View.INVISIBLE);
                largeCheck.setVisibility(View.VISIBLE);
                ChatPersonalSetDao.updateFontSize(this, AppDataManager.peekInstance()
                        .getCurrentUserId(), 2);
                break;

            default:
                break;
        }
    }

}
