package ws.cysano.im.ui.graphical_psw;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import ws.cysano.im.ui.graphical_psw.adapter.SecurityQuestionAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

/**
 * Lists the security questions (security_question_array), the one at "index" highlighted. A tap
 * returns RESULT_OK with the "question" and its "index".
 */
public class SelectSecurityQuestionActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private SecurityQuestionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_security_question);

        ((Button) findViewById(R.id.back_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView listView = (ListView) findViewById(R.id.security_question_listview);
        adapter = new SecurityQuestionAdapter(R.array.security_question_array, this);
        adapter.setHighlightPosition(getIntent().getIntExtra("index", -1));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        data.putExtra("question", (String) adapter.getItem(position));
        data.putExtra("index", position);
        setResult(RESULT_OK, data);
        finish();
    }
}
