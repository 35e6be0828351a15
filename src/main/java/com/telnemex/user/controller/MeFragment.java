/*
 * Profile tab built as a fixed list: a header with avatar and nickname, three menu entries, a
 * separator and a logout footer. datas holds these six items in screen order. Adapter maps each
 * item to a view by its type, and the row click handler maps the same items to actions. The header
 * and each menu entry first check login and open LoginFragment instead when logged out. reloadData
 * refreshes the header and footer from LoginUser; it runs at start and on every
 * "Notification_Me_Login" or "Notification_Me_Info" event, so login, logout and profile edits
 * appear without rebuilding the list.
 */
package com.telnemex.user.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telnemex.R;
import com.telnemex.common.controller.BaseFragment;
import com.telnemex.common.controller.EventManager;
import com.telnemex.common.model.BaseListItemHolder;
import com.telnemex.common.model.Footer;
import com.telnemex.common.model.Header;
import com.telnemex.common.model.Separator;
import com.telnemex.common.util.CommonHelper;
import com.telnemex.common.view.BaseListAdapter;
import com.telnemex.common.view.ListContainer;
import com.telnemex.main.MyAppliction;
import com.telnemex.user.model.LoginUser;
import com.telnemex.user.model.User;
import com.telnemex.user.view.UserAvatarView;

import java.util.ArrayList;
import java.util.List;

import wq.widget.refresh.WQRefreshListView;
import wq.widget.refresh.listener.WQListViewOnItemClickListener;

public class MeFragment extends BaseFragment implements EventManager.EventListener {

    private WQRefreshListView refreshView;
    /**
     * Inflated once and returned by getView as the Header row each time, so reloadData can update
     * it in place.
     */
    private View header;
    /**
     * Like header, a single instance reused as the Footer row; reloadData shows or hides it.
     */
    private ListContainer footer;

    /**
     * Raw list that mixes Header, String, Separator and Footer items; its order is the row order
     * on screen.
     */
    private List datas;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.me_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshView = (WQRefreshListView) view.findViewById(R.id.refreshView);
        refreshView.setOnItemClickListener(new WQListViewOnItemClickListener() {
            @Override
            public void onCellClick(AdapterView<?> parent, View view, int position, long id) {
                super.onCellClick(parent, view, position, id);
                // The position indexes datas directly; the header is an entry of datas, not a
                // separate list header.
                Object data = datas.get(position);
                if (data instanceof String) {
                    // Entries are matched by their text, so each label in datas must equal a case
                    // label exactly; an entry that matches no case does nothing when tapped.
                    switch (data.toString()) {
                        case "我的消息": {
                            myMessage();
                            break;
                        }
                        case "我的囧贴": {
                            myTopic();
                            break;
                        }
                        case "我的好友": {
                            myFriend();
                            break;
                        }
                    }
                } else if (data instanceof Header) {
                    meInfo();
                } else if (data instanceof Footer && LoginUser.isLogin()) {
                    // The hidden footer still takes its row's taps while logged out.
                    logout();
                }
            }
        });
        // Inflated against refreshView with attachToRoot false, so the layout params come from the
        // list but the views stay unattached until getView returns them.
        header = MyAppliction.inflater.inflate(R.layout.me_header, refreshView, false);
        footer = (ListContainer) MyAppliction.inflater.inflate(R.layout.me_footer, refreshView, false);
        // The footer always shows full lines at top and bottom, since it stands alone between the
        // Separator and the end of the list.
        footer.setTopLineType(ListContainer.LineType_Full);
        footer.setBottomLineType(ListContainer.LineType_Full);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        datas = new ArrayList();
        datas.add(new Header());
        datas.add("我的消息");
        datas.add("我的囧贴");
        datas.add("我的好友");
        datas.add(new Separator());
        datas.add(new Footer());
        // The header height is the window width times 1 - 0.618. For example, a width of 1080
        // gives 412.56, which the int cast truncates to 412.
        int headerHeight = (int) (MyAppliction.windowWidth * (1 - 0.618f));
        header.setLayoutParams(new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, headerHeight));
        UserAvatarView avatarView = (UserAvatarView) header.findViewById(R.id.avatarView);
        // The avatar is a centred square 60% of the header height: a height of 412 gives 247.
        int avatarWidth = (int) (headerHeight * 0.6f);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(avatarWidth, avatarWidth);
        layoutParams.gravity = Gravity.CENTER;
        avatarView.setLayoutParams(layoutParams);
        // The adapter is set before reloadData, which only updates the shared header and footer
        // views.
        refreshView.setAdapter(new Adapter());
        reloadData();
        // Both events lead to the same reloadData; the registrations last until onDestroy.
        EventManager.registerEventListener("Notification_Me_Login", this);
        EventManager.registerEventListener("Notification_Me_Info", this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventManager.unregisterEventListener(this);
    }

    /**
     * Returns true when logged in. Otherwise it starts LoginFragment and returns false, so the
     * caller skips opening its screen.
     */
    public boolean checkLogin() {
        boolean isProcess = true;
        if (!LoginUser.isLogin()) {
            Intent intent = CommonHelper.newFragmentActivityIntent(LoginFragment.class);
            CommonHelper.startActivity(intent);
            isProcess = false;
        }
        return isProcess;
    }

    public void meInfo() {
        if (checkLogin()) {
            Intent intent = CommonHelper.newFragmentActivityIntent(MeInfoFragment.class);
            CommonHelper.startActivity(intent);
        }
    }

    public void myMessage() {
        if (checkLogin()) {
            Intent intent = CommonHelper.newFragmentActivityIntent(MyMessageFragment.class);
            CommonHelper.startActivity(intent);
        }
    }

    public void myTopic() {
        if (checkLogin()) {
            Intent intent = CommonHelper.newFragmentActivityIntent(MyTopicFragment.class);
            CommonHelper.startActivity(intent);
        }
    }

    public void myFriend() {
        if (checkLogin()) {
            Intent intent = CommonHelper.newFragmentActivityIntent(MyFriendFragment.class);
            CommonHelper.startActivity(intent);
        }
    }

    @Override
    public void onEvent(String eventName, Object... args) {
        // Every event reloads, whatever its name or arguments.
        reloadData();
    }

    private void reloadData() {
        // Views are looked up in header on each call. When logged out, the avatar is recycled, a
        // login prompt is shown, and the footer is set to GONE.
        UserAvatarView avatarView = (UserAvatarView) header.findViewById(R.id.avatarView);
        TextView nicknameView = (TextView) header.findViewById(R.id.nicknameView);
        if (LoginUser.isLogin()) {
            User user = LoginUser.getMe();
            avatarView.setImageURL(user.getAvatar());
            nicknameView.setText(user.getNickname());
            footer.setVisibility(View.VISIBLE);
        } else {
            avatarView.recycle();
            nicknameView.setText("点击登录");
            footer.setVisibility(View.GONE);
        }
    }

    private void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The cancel button has a null listener, so it only closes the dialog. Confirming clears
        // LoginUser and sends the login event, which reloads this screen and calls back() in any
        // registered LoginFragment.
        builder.setMessage("确定退出登录吗？");
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoginUser.clear();
                EventManager.sendEvent("Notification_Me_Login");
            }
        });
        builder.show();
    }

    /**
     * Builds String rows fresh on each call without using convertView; Header and Footer rows
     * return the shared instances.
     */
    private class Adapter extends BaseListAdapter {

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Neighbours decide the line types: prev is null at position 0 and next is null at the
            // last position.
            Object current = datas.get(position);
            Object prev = null;
            if (position > 0) {
                prev = datas.get(position - 1);
            }
            Object next = null;
            if (position < datas.size() - 1) {
                next = datas.get(position + 1);
            }
            View view = null;
            if (current instanceof String) {
                view = MyAppliction.inflater.inflate(R.layout.me_item, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.findViews(view);
                holder.textView.setText(current.toString());
                // Edge lines depend on the neighbours. "我的消息" follows the Header, so its top is
                // LineType_Full, and precedes a String, so its bottom is LineType_Padding. "我的好友"
                // gets top LineType_Hidden, and bottom LineType_Full because the Separator follows it.
                holder.listContainer.setTopLineType(prev instanceof String ? ListContainer.LineType_Hidden : ListContainer.LineType_Full);
                holder.listContainer.setBottomLineType(next instanceof String ? ListContainer.LineType_Padding : ListContainer.LineType_Full);
            } else if (current instanceof Header) {
                view = header;
            } else if (current instanceof Footer) {
                view = footer;
            } else if (current instanceof Separator) {
                // The separator is a blank view whose height is the padding1 dimension, truncated
                // from float pixels to int.
                Context context = parent.getContext();
                view = new View(context);
                view.setLayoutParams(new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.padding1)));
            }
            // view stays null for any item type not matched above.
            return view;
        }

        private class ViewHolder extends BaseListItemHolder {
            public TextView textView;
        }
    }
}
