/*
 * Runs configurable integration checks on the host app: a JSON request lists tasks, each naming ad
 * types and the classes, manifest components, meta-data keys, assets and resources it requires.
 * checkAsync queues the listener and submits a run to a single-thread executor; the run reloads
 * the manifest and meta-data snapshots, evaluates every task through checkSync and checkTask, and
 * files each task under each of its ad types in either the pass map or the fail map.
 * formatResponse turns both maps into a text report, which is posted to a Handler that removes the
 * oldest listener and calls onResponse, or onFailed when parsing or checking threw. The maps and
 * snapshots are instance fields shared by all runs; the single worker thread executes runs one
 * after another, so one run never sees another's partial data.
 */
package com.valretix.ads.checker.checker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageChecker {
    /**
     * Keys of the request JSON: the root holds a checkTask array; each task has taskName, an
     * adType array and a checkConfig object whose five arrays hold class names, component names,
     * meta-data keys, asset paths and resource objects with resourceName and type.
     */
    private static final String KEY_CHECK_TASK = "checkTask";
    private static final String KEY_TASK_NAME = "taskName";
    private static final String KEY_AD_TYPE = "adType";
    private static final String KEY_CHECK_CONFIG = "checkConfig";
    private static final String KEY_CLASS_CHECK = "classCheck";
    private static final String KEY_MANIFEST_CHECK = "manifestCheck";
    private static final String KEY_METADATA_CHECK = "metaDataCheck";
    private static final String KEY_ASSET_CHECK = "assetsCheck";
    private static final String KEY_RESOURCE_CHECK = "resourceCheck";
    private static final String KEY_RESOURCE_NAME = "resourceName";
    private static final String KEY_TYPE = "type";

    /**
     * Message codes telling the Handler whether the message carries a report in obj or an error
     * text in its data bundle under MSG_KEY_ERROR.
     */
    private static final int MSG_WHAT_SUCCESS = 0x0;
    private static final int MSG_WHAT_FAILED = 0x01;
    private static final String MSG_KEY_ERROR = "MSG_KEY_ERROR";

    private ExecutorService executorService;
    private Handler mHandler;
    /**
     * Listeners waiting for results, oldest first; checkAsync appends and the Handler removes
     * index 0 for each result message, which keeps the list matched to the order in which runs
     * were submitted.
     */
    private List<CheckListener> mCheckListeners;


    // 需要检查的各项任务
    private Bundle mMetaDataBundle;
    /**
     * Rebuilt at the start of every run on the worker thread and read by checkManifest.
     */
    private Set<String> mManifestSet;
    private Set<String> mAssetsSet;

    // 最终检查结果
    private Map<String, List<String>> typeTaskPassMap;
    private Map<String, List<String>> typeTaskNoPassMap;


    private boolean isStart = false;


    public PackageChecker() {
        executorService = Executors.newSingleThreadExecutor();
        // The Handler binds to the Looper of the thread that builds this object, so construction
        // needs a thread with a Looper, and every listener callback runs on that thread rather
        // than on the worker.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_WHAT_SUCCESS:
                        String s;
                        // A null payload is handed to the listener as an empty report.
                        if (msg.obj == null) {
                            s = "";
                        } else {
                            s = (String) msg.obj;
                        }

                        // 回调
                        mCheckListeners.remove(0).onResponse(s);
                        break;

                    case MSG_WHAT_FAILED:
                        // The fallback text is used only if the bundle lacks the key; the worker
                        // sets that key on every failure it posts.
                        String errorMsg = msg.getData().getString(MSG_KEY_ERROR, "在JSON解析时遇到未知异常");

                        mCheckListeners.remove(0).onFailed(errorMsg);
                        break;
                }

                return true;
            }
        });

        mAssetsSet = new HashSet<>();

        typeTaskPassMap = new HashMap<>();
        typeTaskNoPassMap = new HashMap<>();

        mCheckListeners = new ArrayList<>();
    }

    public void checkAsync(@NonNull final Context context, @NonNull final String checkTaskJson, @NonNull CheckListener listener) {
        try {
            checkAsync(context, new JSONObject(checkTaskJson), listener);
        } catch (JSONException e) {
            e.printStackTrace();

            // A request string that is not valid JSON fails here on the caller's thread, before
            // the listener is queued, so the queue of pending listeners stays aligned with
            // submitted runs.
            listener.onFailed(e.getMessage());
        }
    }

    public void checkAsync(@NonNull final Context context, @NonNull final JSONObject checkTaskJson, @NonNull CheckListener listener) {
        // Added before the run is submitted, so the listener is already queued when that run's
        // result message reaches the Handler.
        mCheckListeners.add(listener);

        // Each call queues its own run on the single worker. Results arrive in call order, and
        // each one goes only to the listener of its own call.
        isStart = true;

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // 预备数据
                typeTaskPassMap.clear();
                typeTaskNoPassMap.clear();
                // Reloaded on every run before any task is evaluated, because checkManifest and
                // checkMetaData read these fields instead of querying PackageManager themselves.
                mMetaDataBundle = ManifestUtil.getApplicationMetaDataInfoList(context);
                mManifestSet = ManifestUtil.getManifestInfoList(context);

                Bundle bundle = new Bundle();
                // The message is obtained before checking so both branches fill and send the same
                // object; the catch takes any Exception, so runtime errors during checking are
                // reported through onFailed as well.
                Message msg = mHandler.obtainMessage();

                try {
                    checkSync(context, checkTaskJson);

                    // The maps are cleared at the start of each run, so the response includes
                    // only the tasks of this call.
                    msg.obj = formatResponse(typeTaskPassMap, typeTaskNoPassMap);
                    msg.what = MSG_WHAT_SUCCESS;
                    msg.sendToTarget();
                } catch (Exception e) {
                    bundle.putString(MSG_KEY_ERROR, "JSON解析异常 : " + e.getMessage());

                    msg.what = MSG_WHAT_FAILED;
                    msg.setData(bundle);
                    msg.sendToTarget();
                }
            }
        });


    }

    /**
     * Evaluates tasks in array order; getJSONArray throws JSONException when checkTask is absent
     * or not an array, which fails the whole run.
     */
    private void checkSync(@NonNull Context context, @NonNull JSONObject checkTaskJson) throws JSONException {
        // 取出检查任务列表
        JSONArray checkTasks = checkTaskJson.getJSONArray(KEY_CHECK_TASK);

        // 根据每一项任务开始检查准备
        for (int i = 0, len = checkTasks.length(); i < len; i++) {
            // An entry that is not an object yields null here and makes checkTask throw, which
            // also ends the run as a failure.
            JSONObject checkTask = checkTasks.optJSONObject(i);
            checkTask(context, checkTask);
        }
    }

    private void checkTask(@NonNull Context context, @NonNull JSONObject checkTask) throws JSONException {
        String taskName = checkTask.optString(KEY_TASK_NAME);
        // checkConfig, adType and all five check arrays are mandatory: a missing one throws
        // JSONException and aborts the run, while a missing taskName only becomes an empty string.
        JSONObject checkConfig = checkTask.getJSONObject(KEY_CHECK_CONFIG);
        JSONArray adTypes = checkTask.getJSONArray(KEY_AD_TYPE);

        // 解析检查项
        JSONArray classCheckJsonArr = checkConfig.getJSONArray(KEY_CLASS_CHECK);
        JSONArray manifestCheckJsonArr = checkConfig.getJSONArray(KEY_MANIFEST_CHECK);
        JSONArray metaDataCheckJsonArr = checkConfig.getJSONArray(KEY_METADATA_CHECK);
        JSONArray assetsCheckJsonArr = checkConfig.getJSONArray(KEY_ASSET_CHECK);
        JSONArray resourceCheckJsonArr = checkConfig.getJSONArray(KEY_RESOURCE_CHECK);

        List<String> errorList = new ArrayList<>();

        // 各类正式检查
        boolean classResult = checkClass(classCheckJsonArr, errorList);
        // Each check is called before the && so it always runs and adds its own errors; the
        // chained result ends up true only if all five checks passed.
        boolean manifestResult = checkManifest(manifestCheckJsonArr, errorList) && classResult;
        boolean metaDataResult = checkMetaData(metaDataCheckJsonArr, errorList) && manifestResult;
        boolean assetsResult = checkAssets(assetsCheckJsonArr, errorList, context) && metaDataResult;
        boolean resourceResult = checkResource(context, resourceCheckJsonArr, errorList) && assetsResult;


        StringBuilder taskReason = new StringBuilder();
        // Every error is prefixed with a newline, so errors "Class缺失：a" and "Assets缺失：b" give the
        // task name followed by one error per line, while a passing task gives the bare name.
        for (String string : errorList) {
            taskReason.append("\n");
            taskReason.append(string);
        }

        // 分入通过检查和未通过检查的不同Map中，聚合的key是被检查的广告商类型
        for (int i = 0, len = adTypes.length(); i < len; i++) {
            String type = adTypes.getString(i);

            Map<String, List<String>> map;
            List<String> list;

            if (resourceResult) {
                // 全部检查项都为true
                map = typeTaskPassMap;
            } else {
                // 至少一项检查为false
                map = typeTaskNoPassMap;
            }

            // The same task text is added under every ad type the task lists, and tasks sharing a
            // type accumulate in that type's list in task order.
            list = map.get(type);
            if (list == null) {
                list = new ArrayList<>();
                map.put(type, list);
            }

            list.add(taskName + taskReason.toString());
        }
    }

    /**
     * Stops at the first class that Class.forName cannot load, so only that one is reported,
     * unlike the other checks which record every missing item; Class.forName also initializes each
     * class it loads, running its static initializers.
     */
    private boolean checkClass(@NonNull JSONArray classCheckJsonArr, @NonNull List<String> errorList) throws JSONException {
        for (int i = 0, len = classCheckJsonArr.length(); i < len; i++) {
            String clazz = classCheckJsonArr.getString(i);
            try {
                Class.forName(clazz);
            } catch (ClassNotFoundException e) {
                errorList.add("Class缺失：" + clazz);
                return false;
            }
        }

        return true;
    }

    /**
     * Only the presence of each key in the meta-data snapshot is tested; its value is ignored.
     */
    private boolean checkMetaData(@NonNull JSONArray metaDataCheckJsonArr, @NonNull List<String> errorList) {
        boolean allResult = true;

        for (int i = 0, len = metaDataCheckJsonArr.length(); i < len; i++) {
            if (!mMetaDataBundle.containsKey(metaDataCheckJsonArr.optString(i))) {
                errorList.add("MetaData缺失：" + metaDataCheckJsonArr.optString(i));

                allResult = false;
            }
        }

        return allResult;
    }

    /**
     * Matching is exact string equality against the component names gathered by ManifestUtil.
     */
    private boolean checkManifest(@NonNull JSONArray manifestCheckJsonArr, @NonNull List<String> errorList) {
        boolean allResult = true;

        for (int i = 0, len = manifestCheckJsonArr.length(); i < len; i++) {
            if (!mManifestSet.contains(manifestCheckJsonArr.optString(i))) {
                errorList.add("Manifest缺失：" + manifestCheckJsonArr.optString(i));

                allResult = false;
            }
        }

        return allResult;
    }

    private boolean checkAssets(@NonNull JSONArray assetsCheckJsonArr, @NonNull List<String> errorList, @NonNull Context context) {
        boolean allResult = true;

        for (int i = 0, len = assetsCheckJsonArr.length(); i < len; i++) {
            String assetName = assetsCheckJsonArr.optString(i).trim();
            String childPath = "";
            String fileName = assetName;
            // The path is split at its last slash only when that slash is past index 0:
            // "fonts/sub/a.ttf" gives directory "fonts/sub" and file "a.ttf", while "a.ttf" or
            // "/a.ttf" keeps the whole string as the file name in the root asset directory.
            if (assetName.lastIndexOf("/") > 0) {
                fileName = assetName.substring(assetName.lastIndexOf("/") + 1);
                childPath = assetName.substring(0, assetName.lastIndexOf("/"));
            }

            if (!isAssetsFileExist(context, childPath, fileName)) {
                allResult = false;
                errorList.add("Assets缺失：" + assetName);
            }
        }

        return allResult;
    }

    private boolean checkResource(@NonNull Context context, @NonNull JSONArray resourceJsonArr, @NonNull List<String> errorList) throws JSONException {
        boolean allResult = true;
        String packageName = context.getPackageName();

        for (int i = 0, len = resourceJsonArr.length(); i < len; i++) {
            String resName = resourceJsonArr.optJSONObject(i).getString(KEY_RESOURCE_NAME);
            String resType = resourceJsonArr.optJSONObject(i).getString(KEY_TYPE);

            // getIdentifier returns 0 when no resource of that name and type, such as type
            // "drawable", exists in this package, which the <= 0 test counts as missing.
            int resId = context.getResources().getIdentifier(resName, resType, packageName);
            if (resId <= 0) {
                allResult = false;
                errorList.add("Resource缺失：" + resName);
            }
        }

        return allResult;
    }

    @SuppressLint("DefaultLocale")
    private String formatResponse(@NonNull Map<String, List<String>> typeTaskPassMap, @NonNull Map<String, List<String>> typeTaskNoPassMap) {
        StringBuilder builder = new StringBuilder();

        if (!typeTaskPassMap.isEmpty()) {
            builder.append("——————通过验证的广告商——————\n");

            for (Map.Entry<String, List<String>> entry : typeTaskPassMap.entrySet()) {
                builder.append(entry.getKey());
                builder.append(" : ");
                for (String reason : entry.getValue()) {
                    builder.append(reason);
                    builder.append(" , ");
                }

                builder.append("\n\n");
                // Each reason is followed by " , " and the line is closed with two newlines, so
                // the last comma is always the trailing separator; deleting it turns "admob : t1 ,
                // t2 , \n\n" into "admob : t1 , t2  \n\n".
                builder.delete(builder.lastIndexOf(","), builder.lastIndexOf(",") + 1);
            }
        }

        if (!typeTaskNoPassMap.isEmpty()) {
            builder.append("\n——————未通过验证的广告商—————\n");

            // Each failed type gets its own header line, then each of its tasks with their error
            // lines, separated by blank lines.
            for (Map.Entry<String, List<String>> entry : typeTaskNoPassMap.entrySet()) {
                builder.append("————————");
                builder.append(entry.getKey());
                builder.append("————————\n");
                for (String reason : entry.getValue()) {
                    builder.append(reason);
                    builder.append("\n\n");
                }

                builder.append("\n");
            }
        }


        return builder.toString();
    }

    /**
     * Lists the asset directory and looks for an exact file name match; a directory that lists
     * nothing, or any IOException, counts as the file being absent.
     */
    private boolean isAssetsFileExist(@NonNull Context context, @NonNull String childPath, @NonNull String fileName) {
        try {
            AssetManager assetManager = context.getAssets();
            if (assetManager == null) {
                return false;
            }

            String[] files = assetManager.list(childPath);
            if (files == null) {
                return false;
            }

            List<String> list = Arrays.asList(files);
            return list.contains(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void getAssetsFile(@NonNull Context context, @NonNull String path) {
        if (mAssetsSet == null) {
            return;
        }

        try {
            AssetManager assetManager = context.getAssets();
            String[] files = assetManager.list(path);
            if (files != null && files.length > 0) {
                mAssetsSet.addAll(Arrays.asList(files));

                for (String file : files) {
                    getAssetsFile(context, path.equals("") ? file : path + File.separator + file);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
