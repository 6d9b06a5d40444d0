/*
 * Serves three AES-encrypted config files from a ConfigFilesServer and makes it the only sdkconfig
 * backup domain. It then runs the interceptor whose priority is PRIORITY_SEA_CONFIG straight out
 * of the InterceptDepatch chain. When that step reports completion, the test reads the merged
 * SdkDomainConfig from ConfigService. The three URLs show the merge order: loginUrl exists only in
 * the common file, payUrl is overridden by the game file, and languageUrl comes from the channel
 * file.
 */
package com.melleria.config;

import static org.junit.Assert.assertEquals;

import com.melleria.base.BaseManager;
import com.melleria.base.constant.BaseConstant;
import com.melleria.base.http.BackupDomainsModel;
import com.melleria.base.http.HttpNetHelper;
import com.melleria.base.utils.AesUtil;
import com.melleria.config.entity.SdkDomainConfig;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.intercept.InterceptDepatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The config update step (interceptor 1) downloads the three files through the sdkconfig backup
 * domain and merges them: common, then game, then channel, nested maps key by key, a JSON-string
 * value merged like a map.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigUpdateTest {

    @Test
    public void updateMergesCommonGameAndChannelFiles() throws Exception {
        ConfigFilesServer files = new ConfigFilesServer();
        try {
            // Bodies are AesUtil ciphertext, so the asserts below only hold if the update step
            // decrypts what it downloads.
            files.bodies.put("/Android/common/common_config.json",
                    AesUtil.encrypt("{\"sdkDomain\":{\"loginUrl\":\"http://common\",\"payUrl\":\"http://common\"}}"));
            files.bodies.put("/Android/game/fenrilio/game_config.json",
                    AesUtil.encrypt("{\"sdkDomain\":{\"payUrl\":\"http://game\"}}"));
            // Here sdkDomain is a string that holds JSON rather than an object; it is escaped
            // twice, once for the JSON and once for Java.
            files.bodies.put("/Android/game/fenrilio/google_config.json",
                    AesUtil.encrypt("{\"sdkDomain\":\"{\\\"languageUrl\\\":\\\"http://channel\\\"}\"}"));
            BackupDomainsModel model = new BackupDomainsModel();
            // The local server is the only domain listed, so the downloads can only succeed
            // through it.
            model.setSdkConfigBackupDomains("[\"" + files.domain() + "\"]");
            HttpNetHelper.getInstance().setBackupDomains(model);

            CompletableFuture<Object> done = new CompletableFuture<>();
            // Scans the registered interceptors and calls the first match directly with a null
            // second argument; if none matches, done never completes and the get times out after
            // 20 seconds.
            for (InterceptDepatch.InterceptItem item : InterceptDepatch.intercept().interceptors) {
                if (item.getPriority() == BaseConstant.PRIORITY_SEA_CONFIG) {
                    InterceptDepatch.InterceptItem.getInterceptor(item).intercept(
                            BaseManager.getInstance().getHostContext(), null, new OptCallBack() {
                                @Override
                                public void onComplete(Object data, Object... args) {
                                    done.complete("ok");
                                }

                                @Override
                                public void onError(Throwable e) {
                                    done.completeExceptionally(e);
                                }
                            });
                    break;
                }
            }
            assertEquals("ok", done.get(20, TimeUnit.SECONDS));

            SdkDomainConfig domain = ConfigService.getService().getConfigInfo().getSdkDomainConfig();
            // Only the common file sets loginUrl, so its value survives the later merges.
            assertEquals("http://common", domain.getLoginUrl());
            // The game file is merged after the common file, so its payUrl replaces the common
            // one.
            assertEquals("http://game", domain.getPayUrl());
            // The channel file's string-valued sdkDomain is merged key by key, like a map.
            assertEquals("http://channel", domain.getLanguageUrl());
        } finally {
            // Stops the server even when the update or an assert fails.
            files.server.stop(0);
        }
    }
}
