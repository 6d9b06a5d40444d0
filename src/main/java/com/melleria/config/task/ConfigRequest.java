/*
 * Builds the process-wide config map from three encrypted JSON files (common, game, channel) and
 * hands it to BaseManager. getGameInfo reads the host app's manifest meta-data and must succeed
 * first, because the game id and channel go into every local path and remote URL that init builds.
 * init seeds the local files from assets on first run, then loads the files in the order common,
 * game, channel. It overlays EnvUtils data, registers the result with an MD5 of its JSON, and
 * pushes backup domains to HttpNetHelper. It also registers an interceptor: on each trigger,
 * updateConfig downloads every file through WorkerRunnable into a temp directory, moves it into
 * place, and rebuilds the map from disk.
 */
package com.melleria.config.task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.melleria.base.BaseManager;
import com.melleria.base.constant.BaseConstant;
import com.melleria.base.http.BackupDomainsModel;
import com.melleria.base.http.HttpNetHelper;
import com.melleria.base.utils.ApkUtil;
import com.melleria.base.utils.AssetsCopyer;
import com.melleria.base.utils.MD5Util;
import com.melleria.config.ConfigService;
import com.melleria.config.entity.BackupDomainsConfig;
import com.melleria.config.entity.GameConfig;
import com.melleria.encrypt.MEncrypt;
import com.pellarix.check.utils.EnvUtils;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.config.delegate.ConfigData;
import com.pellarix.framework.http.Enum.HttpThreadMode;
import com.pellarix.framework.http.HttpManager;
import com.pellarix.framework.http.callback.FileCallback;
import com.pellarix.framework.intercept.InterceptDepatch;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.PlugRouter;
import com.pellarix.framework.synctask.AsyncOrSyncTask;
import com.pellarix.framework.synctask.SyncTaskRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton with a private constructor; all state lives in this one instance and is set up by
 * init.
 */
public class ConfigRequest {

    private final String FILE_NAME_COMMON = "common_config.json";
    /**
     * Not final because init fills in the channel, e.g. channel 1001 gives 1001_config.json;
     * String.format ignores extra arguments, so formatting an already filled name leaves it
     * unchanged.
     */
    private String FILE_NAME_CHANNEL = "%s_config.json";
    private final String FILE_NAME_GAME = "game_config.json";

    /**
     * Every config file loaded is merged into this one map. updateConfig merges into a new map and
     * registers that, so the map registered before stays whole while it may still be read.
     */
    private Map<String, Object> mConfigData;//读取全部的配置
    /**
     * Cached only after a fully successful read, so it stays null after a failure and the next
     * getGameInfo call tries again.
     */
    private GameConfig mGameInfo;

    /**
     * Filled by init in the order common, game, channel; mergeMap lets later files overwrite
     * shared scalar keys, so a channel value beats a game value, which beats a common value.
     */
    private List<ConfigTask> configTasks = new ArrayList<>();

    private String CONFIG_URL;
    private String CONFIG_URL_COMMON;
    private String CONFIG_URL_CHANNEL;
    private String CONFIG_URL_GAME;

    /**
     * CONFIG_FILE_COMMON and CONFIG_FILE_GAME end with a separator so a file name can be appended
     * directly, while CONFIG_FILE_TEMP has none and callers add one.
     */
    private String CONFIG_FILE_ROOT;//本地配置文件路径
    private String CONFIG_FILE_COMMON;
    private String CONFIG_FILE_GAME;
    private String CONFIG_FILE_TEMP;

    private ConfigRequest() {//配置项

        mConfigData = new ConcurrentHashMap<>();
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, lazily and thread-safely, when
     * ConfigRequestHolder is first loaded.
     */
    public static ConfigRequest getInstance() {
        return ConfigRequestHolder.INSTANCE;
    }

    /**
     * Reads the host app's application meta-data; main activity, game, channel, orientation, SDK
     * version and channels are required and default language is optional; any exception, including
     * the ones thrown here, is logged and null is returned with nothing cached.
     */
    public GameConfig getGameInfo() {
        if (mGameInfo != null) {
            return mGameInfo;
        }

        try {
            Context context = BaseManager.getInstance().getHostContext();
            // Without GET_META_DATA, metaData is not filled in, and the bundle reads below would
            // fail.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;

            String mainActivity = bundle.getString("MELLERIA_MAIN_ACTIVITY");
            if (mainActivity == null || mainActivity.isEmpty()) {
                throw new RuntimeException("未声明JOYBOX_MAIN_ACTIVITY,请检查是否在application节点下～");
            }

            // Bundle.getString yields null for a value stored as an integer, so the int fallback
            // below picks it up.
            String game = "";
            try {
                game = bundle.getString("MELLERIA_GAME");
            } catch (Exception e) {
            }

            if (game == null || game.isEmpty()) {
                // An integer meta-data value such as 1001 becomes "1001"; getInt yields 0 for an
                // absent key.
                game = bundle.getInt("MELLERIA_GAME") + "";
                if (game == null || game.isEmpty()) {
                    throw new RuntimeException("未声明JOYBOX_GAME,请检查是否在application节点下～");
                }
            }

            String appName = ApkUtil.getAppName(context);
            if (appName.isEmpty()) {
                throw new RuntimeException("无法获取此游戏的AppName");
            }

            String channel = "";
            try {
                channel = bundle.getString("MELLERIA_CHANNEL");
            } catch (Exception e) {
            }
            if (channel == null || channel.isEmpty()) {
                channel = bundle.getInt("MELLERIA_CHANNEL") + "";
                if (channel == null || channel.isEmpty()) {
                    throw new RuntimeException("未声明JOYBOX_CHANNEL,请检查是否在application节点下～");
                }
            }

            String screenOrientation = "";
            try {
                screenOrientation = bundle.getString("MELLERIA_SCREENORIENTATION");
            } catch (Exception e) {
            }
            if (screenOrientation == null || screenOrientation.isEmpty()) {
                screenOrientation = bundle.getInt("MELLERIA_SCREENORIENTATION") + "";
                if (screenOrientation == null || screenOrientation.isEmpty()) {
                    throw new RuntimeException("未声明JOYBOX_SCREENORIENTATION,请检查是否在application节点下～");
                }
            }

            String sdkVer = "";
            try {
                sdkVer = bundle.getString("MELLERIA_SDKVERSION");
            } catch (Exception e) {
            }
            if (sdkVer == null || sdkVer.isEmpty()) {
                throw new RuntimeException("未声明JOYBOX_SDKVERSION,请检查是否在application节点下～");
            }

            String channels = "";
            try {
                channels = bundle.getString("MELLERIA_CHANNELS");
            } catch (Exception e) {
            }
            if (channels == null || channels.isEmpty()) {
                throw new RuntimeException("未声明JOYBOX_CHANNELS,请检查是否在application节点下～");
            }

            String defaultLanguage = "";
            try {
                defaultLanguage = bundle.getString("MELLERIA_DEFAULT_LANGUAGE");
            } catch (Exception e) {
            }

            // Built only after every required value has passed its check, so a partial GameConfig
            // is never cached.
            mGameInfo = new GameConfig();
            mGameInfo.setMainactivity(mainActivity);
            mGameInfo.setGame(game);
            mGameInfo.setGameName(appName);
            mGameInfo.setChannel(channel);
            mGameInfo.setScreenOrientation(screenOrientation);
            mGameInfo.setSdkVer(sdkVer);
            mGameInfo.setChannels(channels);
            mGameInfo.setDefaultLanguage(defaultLanguage);

        } catch (Exception e) {
            MLog.e("请检查是否相关配置的格式等：", e);
            return null;
        }

        return mGameInfo;
    }

    /**
     * Expects getGameInfo to succeed, since mGameInfo's game and channel are read without a null
     * check when paths and URLs are built.
     */
    public void init() {
        try{
            // EnvUtils is initialised first because correctionData later reads its env info; its
            // failures are swallowed so loading still goes ahead.
            EnvUtils.getInstance().init(BaseManager.getInstance().getHostContext());
        }catch(Exception e){}
        getGameInfo();

        Context context = BaseManager.getInstance().getHostContext();

        // 初始化配置文件的路径
        CONFIG_FILE_ROOT = context.getFilesDir().getAbsolutePath() + File.separator + "config/";
        CONFIG_FILE_TEMP = CONFIG_FILE_ROOT + "tmp";
        CONFIG_FILE_COMMON = CONFIG_FILE_ROOT + "common" + File.separator;
        CONFIG_FILE_GAME = CONFIG_FILE_ROOT + "game" + File.separator + mGameInfo.getGame() + File.separator;

        FILE_NAME_CHANNEL = String.format(FILE_NAME_CHANNEL, mGameInfo.getChannel());

        // 获取远程的配置地址
        CONFIG_URL = (String) PlugRouter.getRouter().executeSDKFuncSync("CompanyentityPlugin", "getConfigUrl");
        CONFIG_URL_COMMON = String.format("%s/Android/common/%s", CONFIG_URL, FILE_NAME_COMMON);

        CONFIG_URL_GAME = String.format("%s/Android/game/%s/%s", CONFIG_URL, mGameInfo.getGame(), FILE_NAME_GAME);
        CONFIG_URL_CHANNEL = String.format("%s/Android/game/%s/%s", CONFIG_URL, mGameInfo.getGame(), FILE_NAME_CHANNEL);

        // Directories are created only when the root is missing; makeDirs itself skips any that
        // already exist.
        File root = new File(CONFIG_FILE_ROOT);
        if (!root.exists()) {
            try {
                makeDirs(CONFIG_FILE_ROOT);
                makeDirs(CONFIG_FILE_COMMON);
                makeDirs(CONFIG_FILE_GAME);
            } catch (Exception e) {
                MLog.e(e);
            }
        }

        // 本地配置，游戏内包含默认配置文件时使用默认配置文件
        try {
            File commonDir = new File(CONFIG_FILE_COMMON);
            // Assets are copied only when the common directory is absent or empty, and that one
            // check also decides the game copy, so a game directory emptied on its own is not
            // reseeded.
            if (!commonDir.exists() || commonDir.list().length < 1) {
                copyAssetsFile(context, "config/common", CONFIG_FILE_COMMON);
                copyAssetsFile(context, "config/game/" + mGameInfo.getGame(), CONFIG_FILE_GAME);
            }
        } catch (Exception e) {
            MLog.e(e);
        }

        //公共配置
        ConfigTask commonTask = new ConfigTask(FILE_NAME_COMMON, CONFIG_FILE_COMMON, CONFIG_URL_COMMON);
        configTasks.add(commonTask);
        //游戏配置
        ConfigTask gameTask = new ConfigTask(FILE_NAME_GAME, CONFIG_FILE_GAME, CONFIG_URL_GAME);
        configTasks.add(gameTask);
        //渠道配置
        ConfigTask channelTask = new ConfigTask(FILE_NAME_CHANNEL, CONFIG_FILE_GAME, CONFIG_URL_CHANNEL);
        configTasks.add(channelTask);

        // 本地配置
        for (ConfigTask task : configTasks) {
            loadData(task);
        }
        if (mConfigData == null || mConfigData.isEmpty()) {
            MLog.e("config content is null!!!");
        }

        //修改游戏中的相关信息
        correctionData();
        //把数据反馈能core中
        ConfigData configData = new ConfigData();
        // The MD5 is taken over the Gson JSON of the merged map, so it changes whenever the merged
        // content changes.
        configData.setMd5(MD5Util.getMD5(GsonUtil.toJson(mConfigData)));
        configData.setConfigData(mConfigData);
        BaseManager.getInstance().registerConfigData(configData);

        // Reads backup domains through ConfigService and leaves HttpNetHelper untouched when none
        // are configured.
        setBackupDomains();

        // 更新配置
        InterceptDepatch.intercept().register(BaseConstant.PRIORITY_SEA_CONFIG, false, (mContext, extra, back) -> {
            updateConfig(back);

        });

    }

    private void setBackupDomains() {
        BackupDomainsConfig backupDomainsConfig = ConfigService.getService().getConfigInfo().getBackupDomainsConfig();
        if (backupDomainsConfig != null) {
            BackupDomainsModel model = new BackupDomainsModel();
            model.setOpenSwitch(backupDomainsConfig.getOpenSwitch());
            model.setSdkConfigBackupDomains(backupDomainsConfig.getSdkConfigBackupDomains());
            model.setBusinessBackupDomains(backupDomainsConfig.getBusinessBackupDomains());
            HttpNetHelper.getInstance().setBackupDomains(model);
        }
    }

    /**
     * Each task is wrapped in a WorkerRunnable and queued on a SyncTaskHolder, then run with the
     * count of queued workers; afterwards the map is rebuilt from whatever files are now on disk.
     */
    private void updateConfig(OptCallBack back) {
        try {

            AsyncOrSyncTask.SyncTaskHolder holder = AsyncOrSyncTask.getInstance().new  SyncTaskHolder();

            for(ConfigTask task : configTasks) {
                holder.execute(new WorkerRunnable(task));
            }

            AsyncOrSyncTask.getInstance().executeSyncTask(configTasks.size(), holder);

            // 更新本地数据
            mConfigData = new ConcurrentHashMap<>();
            for (ConfigTask task : configTasks) {
                loadData(task);
            }
            if (mConfigData == null || mConfigData.isEmpty()) {
                MLog.e("config content is null!!!");
            }

            //修改游戏中的相关信息
            correctionData();
            //把数据反馈能core中
            ConfigData configData = new ConfigData();
            configData.setMd5(MD5Util.getMD5(GsonUtil.toJson(mConfigData)));
            configData.setConfigData(mConfigData);
            BaseManager.getInstance().registerConfigData(configData);
            setBackupDomains();
            // Reached only when no exception was thrown; a failed download does not throw here, so
            // the reload just uses the previous local file.
            back.onComplete(null);
        } catch (Exception ex) {
            back.onError(ex);
        }
    }

    /**
     * Merges EnvUtils env info into mConfigData; an empty mConfigData takes it whole, otherwise
     * mergeMap lets env values win for shared keys.
     */
    private void correctionData(){
        Map<String, Object> configMap = EnvUtils.getInstance().getEnvInfo();
        if(configMap != null && configMap.size() > 0){
            if(mConfigData.isEmpty()){
                mConfigData.putAll(configMap);
            }else{
                mergeMap(mConfigData,configMap);
            }
        }
    }

    /**
     * Read, decrypt, parse, merge for one file; a blank file or an empty decrypt result is
     * skipped, and any exception is logged so one bad file never stops the rest.
     */
    private void loadData(ConfigTask task) {
        try {
            String text = AssetsCopyer.loadData(task.getFilePath(), task.getFileName());
            if (text == null || "".equals(text.trim())) {
                return;
            }

            String configData = MEncrypt.EAesDecodeNative(text);
            if (configData == null || configData.isEmpty()) return;

            // Gson turns JSON numbers in an untyped Map into Double, so 3 is stored as 3.0.
            Map<String, Object> configMap = GsonUtil.gson().fromJson(configData, Map.class);

            if (configMap != null && configMap.size() > 0) {
                if(mConfigData.isEmpty()){
                    mConfigData.putAll(configMap);
                }else{
                    mergeMap(mConfigData,configMap);
                }
            }

        } catch (Exception ex) {
            MLog.e(ex);
        }
    }

    /**
     * Merges map2 into map1 in place. Keys that map1 lacks are copied over. For shared keys,
     * nested maps (or strings that parse as a JSON map) are merged recursively, and any other
     * value from map2 replaces map1's, as does a map2 map where map1 holds no map. Returns without
     * change if map1 is null or map2 is null or empty; an empty map1 takes all of map2.
     */
    private void mergeMap(Map<String,Object> map1,Map<String,Object> map2){
        if(map1 == null || map2 == null ||  map2.size() <= 0) return;

        for(Map.Entry<String, Object> entry : map2.entrySet()){
            // First pass adds map2's missing keys, so in the second pass every map2 key is present
            // in map1; e.g. map1 {a:1} and map2 {a:2,b:3} become {a:2.0,b:3.0} with Gson numbers.
            if(!map1.containsKey(entry.getKey())){
                map1.put(entry.getKey(),entry.getValue());
            }
        }

        for(Map.Entry<String, Object> entry : map1.entrySet()){
            Object value = map2.get(entry.getKey());
            if(value == null) continue;

            if(value instanceof Map && entry.getValue() instanceof Map){
                mergeMap((Map<String,Object>)entry.getValue(),(Map<String,Object>)value);
            }else{
                try{
                    // A non-String value makes the (String) cast throw ClassCastException, which
                    // the catch turns into a plain replace; a String that parses to a non-empty
                    // map is merged into map1's nested map.
                    Map valueMap = GsonUtil.fromJson((String)value,Map.class);
                    if(valueMap != null && valueMap.size() > 0) {
                        mergeMap((Map<String, Object>) entry.getValue(), valueMap);
                    }else{
                        map1.put(entry.getKey(),value);
                    }
                }catch(Throwable e){
                    map1.put(entry.getKey(),value);
                }
            }
        }
    }

    /**
     * Copy failures are logged and not rethrown, so init goes on to load whatever files exist.
     */
    private void copyAssetsFile(Context context, String fromDir, String toDir) {
        try {
            AssetsCopyer.releaseAssets(context, fromDir, toDir);
        } catch (Exception e) {
            MLog.e(e);
        }
    }

    /**
     * mkdirs creates any missing ancestors as well; its boolean result is not checked.
     */
    private void makeDirs(String dirPath) throws Exception {
        File dirFile = new File(dirPath);
        if (!dirFile.getParentFile().exists()) {
            dirFile.getParentFile().mkdirs();
        }
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
    }

    /**
     * Downloads one task's file into CONFIG_FILE_TEMP and, on HTTP 200, renames it into the task's
     * local directory.
     */
    class WorkerRunnable extends SyncTaskRunnable {

        ConfigTask task;

        WorkerRunnable(ConfigTask task) {
            this.task = task;
        }


        @Override
        public void sync() {
            try {
                if (task == null) {
                    return;
                }

                // File drops the trailing separator, so the parent here is one level above the
                // task directory, e.g. config/game for config/game/G/.
                File filePath = new File(task.getFilePath());
                makeDirs(filePath.getParentFile().getAbsolutePath());

                // A synchronous download on a background thread mode with a timeout of 4, wrapped
                // by HttpNetHelper's backup-domain support for SDK config requests.
                HttpNetHelper.getInstance().supportBackupDomainsRequestForSdkConfig(false,HttpManager.getInstanse().httpRequest()
                        .downloadFile()
                        .Sync()
                        .httpThreadMode(HttpThreadMode.BACKGROUND)
                        .url(task.getDownloadUrl())
                        .addHeader("Content-Type", "application/octet-stream")
                        .setTimeout(4)
                        .saveFilePath(CONFIG_FILE_TEMP)
                        .setSaveFileName(task.getFileName()), new FileCallback() {
                    @Override
                    public void onProgress(int progress, long total, boolean done) {

                    }

                    @Override
                    public void onError(Throwable ex, long statusCode) {
                        try{
                            // 下载错误时， 删除temp目录下对应的配置文件
                            File file = new File(CONFIG_FILE_TEMP + File.separator + task.getFileName());
                            if (file.exists()) {
                                file.delete();
                            }
                        }catch (Exception e){
                            MLog.e(e);
                        }
                    }

                    @Override
                    public void onResponse(File file, long statusCode, double length, double speed) {
                        // Any status other than 200 moves nothing, and the temp file from that
                        // response stays where it was saved.
                        if (statusCode == 200) {
                            // 移动到本地配置目录
                            try {
                                // Works because the task's file path ends with a separator, e.g.
                                // config/game/G/ plus game_config.json.
                                File localFile = new File(task.getFilePath() + task.getFileName());

                                if (file != null && file.exists()) {// 下载成功
                                    boolean renameResult = file.renameTo(localFile);
                                    // A failed rename is only logged, so the reload in
                                    // updateConfig reads the previous local file.
                                    if (!renameResult) {
                                        MLog.d("配置文件-" + task.getFileName() + ": 移动失败！！！");
                                    }
                                }
                            } catch (Exception e) {
                                // Exceptions go through onError so the temp file is deleted the
                                // same way as on a download failure.
                                onError(e, -1);
                            }
                        }
                    }
                });

            } catch (Exception e) {
                MLog.e(e);
            }

        }
    }


    /**
     * Loaded only on the first getInstance call, which creates the single ConfigRequest.
     */
    private static class ConfigRequestHolder {
        private static final ConfigRequest INSTANCE = new ConfigRequest();
    }
}
