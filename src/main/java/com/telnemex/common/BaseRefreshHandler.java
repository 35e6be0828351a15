package com.telnemex.common;

import android.view.View;
import android.widget.AbsListView;

import com.telnemex.common.controller.BaseFragment;
import com.telnemex.common.model.APIFailureResponse;
import com.telnemex.common.model.APIRequest;
import com.telnemex.common.model.APISuccessResponse;
import com.telnemex.common.model.Params;
import com.telnemex.common.view.BaseListAdapter;
import com.telnemex.user.model.LoginUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.df.javasdk.IOUtils;
import org.df.runtime.ObjectRuntime;
import org.json.JSONArray;
import org.json.JSONObject;

import wq.widget.refresh.WQRefreshAbsExt;
import wq.widget.refresh.WQRefreshView;
import wq.widget.refresh.WQRefreshWrapper;
import wq.widget.refresh.ext.WQRefreshAbsFooter;
import wq.widget.refresh.ext.WQRefreshAbsHeader;
import wq.widget.refresh.ext.WQRefreshDefaultFooter;
import wq.widget.refresh.ext.WQRefreshDefaultHeader;

/**
 * Loads a paged list into a refresh view. The constructor joins the view to the adapter, shows the
 * page 1 kept from the last run, and loads page 1; pulling down loads page 1 again and pulling up
 * the next page. Requests post getParams() plus "page" (1-based) to getUrl() through the
 * fragment, so they end with it. The array under getObjectKey() in the reply becomes a list of
 * getObjectClass() objects for the on...RefreshHandle hooks, whose result tells whether more pages
 * follow; without more pages pulling up loads nothing. A reply whose request's getParams() differ
 * from the list's now (a tab switched meanwhile) is dropped, as it belongs to another list.
 *
 * The cache: the array of the last page 1 received, as JSON text, in the file
 * cacheDir/refresh/md5(url, sorted params, login id).
 */
public abstract class BaseRefreshHandler {

    private final BaseFragment fragment;
    private final WQRefreshView refreshView;
    private final BaseListAdapter adapter;

    /**
     * The last page shown.
     */
    private int page;
    /**
     * Each page 1 request takes the next number, and a reply to an older one is dropped.
     */
    private int headerSeq;
    /**
     * Each next-page request and each page 1 reply take the next number, so a next page that
     * was asked for before page 1 came back is dropped.
     */
    private int footerSeq;
    private boolean headerLoading;

    /**
     * @param refreshView a WQRefreshListView, or a WQRefreshWrapper around a list or grid
     * @param startType   0: the first load runs through the pull-down header, once the view is
     *                    shown, for lists that start with their data; 1: it runs at once and
     *                    quietly, for lists whose top rows are something else (a topic, a user's
     *                    card) that the header would push down
     */
    public BaseRefreshHandler(BaseFragment fragment, WQRefreshView refreshView, BaseListAdapter adapter, int startType) {
        this.fragment = fragment;
        this.refreshView = refreshView;
        this.adapter = adapter;

        Object listView = refreshView instanceof WQRefreshWrapper
                ? ((WQRefreshWrapper) refreshView).getInternalView() : refreshView;
        ((AbsListView) listView).setAdapter(adapter);

        refreshView.setRefreshHeader(WQRefreshDefaultHeader.class, new WQRefreshAbsHeader.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(WQRefreshView view, WQRefreshAbsHeader header) {
                // The start's own load may already be running.
                if (!headerLoading) {
                    loadFirstPage();
                }
            }
        });
        refreshView.setRefreshFooter(WQRefreshDefaultFooter.class, new WQRefreshAbsFooter.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(WQRefreshView view, WQRefreshAbsFooter footer) {
                loadNextPage();
            }
        });
        setFooterMore(false);

        loadCache();
        if (startType == 0) {
            // The header's listener loads page 1 once the view is first measured, i.e. shown.
            refreshView.beginRefreshHeader();
        } else {
            loadFirstPage();
        }
    }

    /**
     * Loads page 1 again, dropping the reply of any load still running.
     */
    public void reload() {
        loadFirstPage();
    }

    /**
     * The page kept from the last run, shown before page 1 arrives. Returns whether more pages
     * follow it.
     */
    public boolean onCacheRefreshHandle(List objectList) {
        return false;
    }

    /**
     * Page 1 arrived. Returns whether more pages follow.
     */
    public boolean onHeaderRefreshHandle(JSONObject response, List objectList) {
        return false;
    }

    /**
     * The next page arrived. Returns whether more pages follow.
     */
    public boolean onFooterRefreshHandle(JSONObject response, List objectList) {
        return false;
    }

    /**
     * Key of the array in the reply.
     */
    public abstract String getObjectKey();

    /**
     * Class of the array's objects.
     */
    public abstract Class getObjectClass();

    public abstract String getUrl();

    /**
     * Read on every request. The default sends nothing but the page.
     */
    public Map<String, String> getParams() {
        return new Params();
    }

    private void loadFirstPage() {
        final int seq = ++headerSeq;
        headerLoading = true;
        String url = getUrl();
        final Map<String, String> listParams = getParams();
        final File cacheFile = getCacheFile(url, listParams);
        fragment.execute(new APIRequest(url, new Params(listParams).set("page", 1)) {
            @Override
            public Object handleResponse(JSONObject response) throws Throwable {
                return response.getJSONArray(getObjectKey());
            }

            @Override
            public void onSuccess(APISuccessResponse response) {
                if (seq != headerSeq) {
                    return;
                }
                headerLoading = false;
                if (!listParams.equals(BaseRefreshHandler.this.getParams())) {
                    refreshView.getRefreshHeader().endRefresh();
                    return;
                }
                footerSeq++;
                JSONArray array = (JSONArray) response.getObject();
                page = 1;
                boolean more = onHeaderRefreshHandle(response.getResponse(), toObjectList(array));
                adapter.notifyDataSetChanged();
                writeCache(cacheFile, array);
                refreshView.getRefreshHeader().endRefresh();
                setFooterMore(more);
            }

            @Override
            public void onFailure(APIFailureResponse error) {
                if (seq != headerSeq) {
                    return;
                }
                headerLoading = false;
                refreshView.getRefreshHeader().endRefresh();
            }
        });
    }

    private void loadNextPage() {
        final int seq = ++footerSeq;
        final int nextPage = page + 1;
        final Map<String, String> listParams = getParams();
        fragment.execute(new APIRequest(getUrl(), new Params(listParams).set("page", nextPage)) {
            @Override
            public Object handleResponse(JSONObject response) throws Throwable {
                return response.getJSONArray(getObjectKey());
            }

            @Override
            public void onSuccess(APISuccessResponse response) {
                if (seq != footerSeq) {
                    return;
                }
                if (!listParams.equals(BaseRefreshHandler.this.getParams())) {
                    refreshView.getRefreshFooter().endRefresh();
                    return;
                }
                page = nextPage;
                boolean more = onFooterRefreshHandle(response.getResponse(),
                        toObjectList((JSONArray) response.getObject()));
                adapter.notifyDataSetChanged();
                setFooterMore(more);
            }

            @Override
            public void onFailure(APIFailureResponse error) {
                if (seq != footerSeq) {
                    return;
                }
                // The footer stays enabled, so pulling up again retries.
                refreshView.getRefreshFooter().endRefresh();
            }
        });
    }

    /**
     * Ends a running pull-up, then enables it, or disables it when no more pages follow.
     */
    private void setFooterMore(boolean more) {
        WQRefreshAbsFooter footer = refreshView.getRefreshFooter();
        if (footer.getState() == WQRefreshAbsExt.State_Refreshing) {
            footer.endRefresh();
        }
        footer.setState(more ? WQRefreshAbsExt.State_Normal : WQRefreshAbsExt.State_Disabling);
    }

    private List toObjectList(JSONArray array) {
        return ObjectRuntime.getObjectList(getObjectClass(), array);
    }

    /**
     * Shows the cached page 1, if there is one that can be read.
     */
    private void loadCache() {
        File file = getCacheFile(getUrl(), getParams());
        if (!file.exists()) {
            return;
        }
        InputStream input = null;
        try {
            input = new FileInputStream(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            page = 1;
            boolean more = onCacheRefreshHandle(toObjectList(array));
            adapter.notifyDataSetChanged();
            setFooterMore(more);
        } catch (Exception e) {
            MyLog.e("BaseRefreshHandler", "cache not read: " + file + ": " + e);
        } finally {
            IOUtils.close(input);
        }
    }

    private void writeCache(File file, JSONArray array) {
        OutputStream output = null;
        try {
            file.getParentFile().mkdirs();
            output = new FileOutputStream(file);
            output.write(array.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            MyLog.e("BaseRefreshHandler", "cache not written: " + file + ": " + e);
        } finally {
            IOUtils.close(output);
        }
    }

    /**
     * One file per list: url, params in key order and the logged-in user's id, hashed.
     */
    private File getCacheFile(String url, Map<String, String> params) {
        StringBuilder key = new StringBuilder(String.valueOf(url));
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            key.append('&').append(entry.getKey()).append('=').append(entry.getValue());
        }
        key.append("&login=").append(LoginUser.getLoginId());
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(key.toString().getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
        } catch (Exception e) {
            name.append(Integer.toHexString(key.toString().hashCode()));
        }
        File dir = new File(((View) refreshView).getContext().getCacheDir(), "refresh");
        return new File(dir, name.toString());
    }
}
