/*
 * Shows one user's profile card: a header with avatar, topic count and a follow toggle, followed
 * by a pull-to-refresh list of that user's topics. When the activity is created, it sets the title
 * and avatar from the user it already holds and fetches the full user record from
 * "user/getSingle". It then builds the adapter and a refresh handler that loads "topic/getList"
 * for this user id. Loaded topics go into one shared list with a separator after each, and the
 * adapter puts the header at position 0. The follow button calls the add or delete follow endpoint
 * depending on the current flag.
 */
package com.telnemex.user.controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import com.telnemex.R;
import com.telnemex.common.BaseRefreshHandler;
import com.telnemex.common.ContextHelper;
import com.telnemex.common.ViewHelper;
import com.telnemex.common.controller.BaseFragment;
import com.telnemex.common.controller.EventManager;
import com.telnemex.common.model.APIFailureResponse;
import com.telnemex.common.model.APIRequest;
import com.telnemex.common.model.APISuccessResponse;
import com.telnemex.common.model.Params;
import com.telnemex.common.model.Separator;
import com.telnemex.common.util.CommonHelper;
import com.telnemex.common.view.BaseListAdapter;
import com.telnemex.common.view.MyHUD;
import com.telnemex.main.MyAppliction;
import com.telnemex.topic.model.Topic;
import com.telnemex.topic.view.TopicView;
import com.telnemex.user.model.LoginUser;
import com.telnemex.user.model.User;
import com.telnemex.user.view.UserAvatarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.df.runtime.ObjectRuntime;
import org.json.JSONObject;

import wq.widget.refresh.WQRefreshListView;

public class UserCardFragment extends BaseFragment {

	/**
	 * Created in onActivityCreated after the adapter, because its constructor hands the current
	 * adapter and refreshView to the base handler.
	 */
	private RefreshHandler handler;

	private WQRefreshListView refreshView;
	private Adapter adapter;

	private User user;
	/**
	 * Raw list shared by the adapter and the refresh callbacks; it holds Topic and Separator
	 * objects alternately and never the header.
	 */
	private List topics = new ArrayList();

	/**
	 * Inflated once and returned for list position 0, so the header scrolls with the topics.
	 */
	private View headerView;
	private UserAvatarView avatarView;
	private TextView topicCountTextView;
	private Button followButton;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.usercard_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		refreshView = (WQRefreshListView) view.findViewById(R.id.refreshView);

		headerView = MyAppliction.inflater.inflate(R.layout.usercard_header,
				refreshView, false);
		avatarView = (UserAvatarView) headerView.findViewById(R.id.avatarView);
		topicCountTextView = (TextView) headerView
				.findViewById(R.id.topicCountTextView);
		followButton = (Button) headerView.findViewById(R.id.followButton);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Hidden until getSingle reports whether the viewer already follows this user, so follow()
		// never acts before that flag is loaded; on failure it stays hidden.
		followButton.setVisibility(View.INVISIBLE);

		// The user field must already be non-null here; only its nickname, avatar and id are read
		// before the request replaces it.
		titleView.setText(user.getNickname());
		avatarView.setImageURL(user.getAvatar());
		followButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				follow();
			}
		});

		topicCountTextView.setText("加载中...");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", String.valueOf(user.getId()));
		execute(new APIRequest("user/getSingle", params) {

			@Override
			public void onSuccess(APISuccessResponse response) {
				// Replaces the held user with the server copy, which supplies the topic count and
				// the follow flag used by the header and by follow().
				user = (User) response.getObject();

				if (user.getTopicCount() > 0) {
					topicCountTextView.setText("Ta有" + user.getTopicCount() + "囧贴");
				} else {
					topicCountTextView.setText("Ta还未发表过囧贴");
				}
				followButton.setVisibility(View.VISIBLE);
				if (!user.isFollow()) {
					ViewHelper.setupHighButton(followButton);
					followButton.setText("+关注");
				} else {
					ViewHelper.setupLowButton(followButton);
					followButton.setText("已关注");
				}
			}

			@Override
			public void onFailure(APIFailureResponse response) {
				topicCountTextView.setText("加载失败!!!");
			}

			@Override
			public Object handleResponse(JSONObject response) throws Throwable {
				return ObjectRuntime.getObject(User.class,
						response.getJSONObject("user"));
			}

		});

		// Order matters: the adapter must exist before RefreshHandler is constructed, because that
		// constructor reads the adapter field.
		adapter = new Adapter();
		handler = new RefreshHandler();
	}

	@Override
	public void onPause() {
		super.onPause();
		EventManager.sendEvent("Notification_Topic_Pause");
	}

	/**
	 * Sends a viewer who is not logged in to the login screen; otherwise toggles following based
	 * on the current isFollow flag. The flag and button style change only on success, so a failed
	 * request leaves both as they were.
	 */
	private void follow() {
		if (!LoginUser.isLogin()) {
			CommonHelper.startActivity(CommonHelper
					.newFragmentActivityIntent(LoginFragment.class));
		} else {
			if (user.isFollow()) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("id", String.valueOf(user.getId()));
				final MyHUD hud = MyHUD
						.showLoadingText(getActivity(), "正在取消关注...");
				execute(new APIRequest("user/deleteFollow", params) {

					@Override
					public void onSuccess(APISuccessResponse response) {
						user.setIsFollow(false);
						followButton.setText("+关注");
						ViewHelper.setupHighButton(followButton);
						hud.setupSuccess().setText("取消关注成功")
								.dismissDelayed();
					}
				}, hud);
			} else {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("id", String.valueOf(user.getId()));

				final MyHUD hud = MyHUD.showLoadingText(getActivity(), "正在关注...");
				execute(new APIRequest("user/addFollow", params) {

					@Override
					public void onSuccess(APISuccessResponse response) {
						user.setIsFollow(true);
						followButton.setText("已关注");
						ViewHelper.setupLowButton(followButton);
						hud.setupSuccess().setText("关注成功").dismissDelayed();
					}
				}, hud);
			}
		}
	}

	private class Adapter extends BaseListAdapter {

		@Override
		public int getCount() {
			// One extra row for the header at position 0; for example, two topics stored as topic,
			// separator, topic, separator give a count of 5, and position 3 reads topics.get(2).
			return topics.size() + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (position == 0) {
				view = headerView;
			} else {
				Object obj = topics.get(position - 1);
				if (obj instanceof Topic) {
					TopicView topicView;
					// Reuses a recycled TopicView when given one; any other recycled view, such as
					// the header or a spacer, is replaced by a new TopicView.
					if (!(convertView instanceof TopicView)) {
						topicView = new TopicView(getActivity());
						topicView.setLayoutParams(new AbsListView.LayoutParams(
								AbsListView.LayoutParams.MATCH_PARENT,
								AbsListView.LayoutParams.WRAP_CONTENT));
						view = topicView;
					} else {
						topicView = (TopicView) convertView;
						view = topicView;
					}
					topicView.setTopic((Topic) obj);
				} else if (obj instanceof Separator) {
					// Separators get a fresh empty view 10 dip tall each time instead of reusing
					// convertView.
					view = new View(parent.getContext());
					view.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT,
							(int) ContextHelper.getUnitDIP(parent.getContext(),
									10)));
				}
			}
			// An entry that is neither a Topic nor a Separator falls through and returns
			// convertView unchanged.
			return view;
		}
	}

	private class RefreshHandler extends BaseRefreshHandler {

		public RefreshHandler() {
			super(UserCardFragment.this, refreshView, adapter, 1);
		}

		@Override
		public boolean onCacheRefreshHandle(List objectList) {
			// Cached results replace the list, and true is always returned for them.
			topics.clear();
			addTopics(objectList);
			return true;
		}

		@Override
		public boolean onHeaderRefreshHandle(JSONObject response,
				List objectList) {
			topics.clear();
			addTopics(objectList);
			// Returns true only when the page held at least 15 topics; 15 gives true, 14 gives
			// false.
			return objectList.size() >= 15;
		}

		@Override
		public boolean onFooterRefreshHandle(JSONObject response,
				List objectList) {
			// Footer pages append to the existing list instead of clearing it first.
			addTopics(objectList);

			return objectList.size() >= 15;
		}

		@Override
		public String getObjectKey() {
			return "topics";
		}

		@Override
		public Class getObjectClass() {
			return Topic.class;
		}

		@Override
		public String getUrl() {
			return "topic/getList";
		}

		@Override
		public Map<String, String> getParams() {
			// Filters topics by the held user's id, which is read anew on each call.
			return new Params().set("userId", "" + user.getId());
		}

	}

	/**
	 * Adds a Separator after every topic, so each batch adds exactly twice its topic count to the
	 * shared list.
	 */
	public void addTopics(List<Topic> topics) {
		for (int i = 0; i < topics.size(); i++) {
			this.topics.add(topics.get(i));
			this.topics.add(new Separator());
		}
	}
}
