/*
 * Lets the user type and submit a comment on one topic. The submit button is enabled only while
 * the text field is non-empty. Tapping it posts the topic id and the text to the comment endpoint
 * behind a loading HUD, and on success it shows a review notice and goes back once the HUD closes.
 * A tap on the root view also goes back. The keyboard is shown shortly after resume and hidden on
 * pause, and opening and finishing both use the empty transition animation. setTopic must be
 * called before a submit, because onClick reads the topic id.
 */
package com.telnemex.comment.controller;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.telnemex.R;
import com.telnemex.common.ViewHelper;
import com.telnemex.common.controller.BaseFragment;
import com.telnemex.common.model.APIRequest;
import com.telnemex.common.model.APISuccessResponse;
import com.telnemex.common.view.MyHUD;
import com.telnemex.topic.model.Topic;

import java.util.HashMap;

import wq.widget.hud.WQHUD;

public class CommentPostFragment extends BaseFragment implements View.OnClickListener, TextWatcher {
    private Button submitButton;
    private EditText editText;
    private Topic topic;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.commentpost_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        submitButton = (Button) view.findViewById(R.id.submitButton);
        editText = (EditText) view.findViewById(R.id.editText);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Replaces the activity's opening transition with the empty animation, and onFinish does
        // the same on exit.
        getActivity().overridePendingTransition(R.anim.empty, R.anim.empty);

        // Clicks on the root view fall into onClick's else branch and close the screen.
        getView().setOnClickListener(this);
        ViewHelper.setupSubmitButton(submitButton);
        editText.addTextChangedListener(this);
        submitButton.setOnClickListener(this);
        // Starts disabled because the field starts empty and onTextChanged only fires on edits.
        submitButton.setEnabled(false);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs 100 ms later, unless the fragment has left its activity by then.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            }
        }, 100);
    }

    @Override
    public void onPause() {
        super.onPause();
        editText.clearFocus();
        // getActivity is not null-checked here, unlike the delayed runnable in onResume.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        //隐藏软键盘
        imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
    }

    @Override
    public void onFinish() {
        super.onFinish();
        getActivity().overridePendingTransition(R.anim.empty, R.anim.empty);
    }

    @Override
    public void onClick(View v) {
        // Only the submit button posts the comment. Any other view routed here, such as the root
        // view, goes back.
        if (v == submitButton) {
            HashMap<String, String> params = new HashMap<>();
            params.put("topicId", String.valueOf(topic.getId()));
            params.put("text", editText.getText().toString());
            // The same HUD is handed to execute along with the request.
            final MyHUD hud = MyHUD.showLoadingText(getActivity(), "正在提交...");
            execute(new APIRequest("comment/add", params) {

                @Override
                public void onSuccess(APISuccessResponse response) {
                    // On success the HUD turns into a success notice, and the screen goes back
                    // only after it has dismissed.
                    hud.setupSuccess().setText("提交成功，请耐心等待审核").dismissDelayed(new WQHUD.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            back();
                        }
                    });
                }
            }, hud);
        } else {
            back();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Recomputed from the whole field on every edit, so deleting all the text disables the
        // button again. Whitespace-only text still counts as non-empty.
        submitButton.setEnabled(!TextUtils.isEmpty(editText.getText()));
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public Topic getTopic() {
        return topic;
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
    }
}
