/*
 * Lists candidate servers for the build type reported by the client instance and reconnects to the
 * one the user checks. setupServerList shows the current server name and picks the primary or
 * backup array for the adapter. The adapter keeps a set holding at most one selected name, and its
 * shared checkbox listener disconnects, connects to the chosen name on port 443, updates the label
 * and refreshes the list. onCreate fetches the client instance before initViews and
 * setupServerList, which depend on it and on the views.
 */
package ws.cysano.im.ui.others;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/**
 * 选择服务器界面
 */
public class ChooseServerActivity extends BaseActivity implements View.OnClickListener {

    Button backButton;

    TextView currentServerText;

    ListView serverList;

    ServerListAdapter serverAdapter;

    // 获取对应版本的jucore
    IClientInstance clientInstance;

    int buildType;

    // 主服务器
    String[] primaryServers = { "203.0.113.1", "203.0.113.2", "203.0.113.3",
            "203.0.113.4", "203.0.113.5", "203.0.113.6", "203.0.113.7", "203.0.113.8" };
    // 备份服务器
    String[] backupServers = { "203.0.113.11", "203.0.113.12", "203.0.113.13", "203.0.113.14" };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.choose_server);

        clientInstance = Jucore.getInstance().getClientInstance();
        initViews();
        setupServerList();

    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.choose_server_top_back_button);
        backButton.setOnClickListener(this);
        currentServerText = (TextView) findViewById(R.id.current_server_textview);
        serverList = (ListView) findViewById(R.id.connected_server_list_listview);
    }

    private void setupServerList() {
        // The label shows Jucore's current server, but the selection set starts empty, so no row
        // is checked until the user picks one.
        String currentServer = Jucore.getInstance().curServer;
        currentServerText.setText(currentServer);

        // 获取编译版本
        buildType = clientInstance.GetBuildType();
        // finish only schedules the close and the code below still runs; with 0 neither branch
        // matches, so no adapter is set. Any value other than 1, 2 or 3 likewise leaves the list
        // empty.
        if (buildType == 0) {
            finish();
        }

        if (2 == buildType
                || 3 == buildType) { // Main server

            serverAdapter = new ServerListAdapter(this, primaryServers);
            serverList.setAdapter(serverAdapter);

        } else if (1 == buildType) {
            // backup server
            serverAdapter = new ServerListAdapter(this, backupServers);
            serverList.setAdapter(serverAdapter);
        }

    }

    /**
     * Rows come straight from the given array and each item id is its position; selectedServers is
     * shared by every row and emptied before each new pick.
     */
    class ServerListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        // displayed servers
        public String[] servers;

        // selected server
        public Set<String> selectedServers;

        public ServerListAdapter(Context context, String[] array) {
            inflater = LayoutInflater.from(context);
            this.servers = array;
            selectedServers = new HashSet<String>();
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return servers.length;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int arg0) {
            return servers[arg0];
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            // Rows are recycled through a ViewHolder kept as the view's tag, and the shared
            // listener is attached once when a row is inflated. The checkbox tag is set to the
            // server name so the listener knows which row fired.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.choose_server_item, null);
                holder.itemLayout = (RelativeLayout) convertView
                        .findViewById(R.id.choose_server_item_relativelayout);
                holder.nameText = (TextView) convertView
                        .findViewById(R.id.choose_server_item_textview);
                holder.checkBox = (CheckBox) convertView
                        .findViewById(R.id.choose_server_item_checkbox);

                holder.checkBox.setOnCheckedChangeListener(checkedListener);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String child = servers[position];

            // A row is checked if its name is the selected one; the listener is detached while it
            // is checked here so no reconnect fires. It is then disabled so it cannot be unchecked
            // by tapping. Every other row is unchecked and enabled. Unchecking fires checkedListener
            // with isChecked false, which only calls notifyDataSetChanged.
            if (selectedServers.contains(child)) {
                holder.checkBox.setOnCheckedChangeListener(null);
                holder.checkBox.setChecked(true);
                holder.checkBox.setOnCheckedChangeListener(checkedListener);
                holder.checkBox.setEnabled(false);
            } else {
                holder.checkBox.setChecked(false);
                holder.checkBox.setEnabled(true);
            }
            holder.nameText.setText(child);
            holder.checkBox.setTag(child);

            // Even positions get a white background and odd ones grey, e.g. the third row
            // (position 2) is white.
            if (position % 2 == 0) {
                holder.itemLayout.setBackgroundResource(R.drawable.bg_list_white);
            } else {
                holder.itemLayout.setBackgroundResource(R.drawable.bg_list_grey);
            }
            return convertView;
        }

        /**
         * On a check the set is replaced by the single chosen name, then the client disconnects
         * and connects to that name on port 443. notifyDataSetChanged runs in both cases, so the
         * rebinding disables the new row and unchecks the previous one.
         */
        private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String sName = (String) buttonView.getTag();

                if (isChecked) {
                    selectedServers.clear();
                    selectedServers.add(sName);
                    Logger.log("Choose server name", sName);
                    currentServerText.setText(sName);
                    // disconnect from current server
                    clientInstance.Disconnect();
                    // connect to new server
                    clientInstance.Connect(sName, 443);
                }
                serverAdapter.notifyDataSetChanged();
            }
        };

    }

    /**
     * Holds a row's views so getView can rebind a recycled row without looking them up again.
     */
    class ViewHolder {
        RelativeLayout itemLayout;
        TextView nameText;
        CheckBox checkBox;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_server_top_back_button:
                finish();
                break;
            default:
                break;
        }
    }

}
