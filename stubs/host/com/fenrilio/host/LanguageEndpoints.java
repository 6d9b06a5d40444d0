package com.fenrilio.host;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the SDK's language server: {@code <languageUrl>/language/languageConfig.json} lists
 * "en" and "fr" (name, version, url, md5 of the pack), and {@code /language/<code>/<code>_text.json}
 * serves each pack. The English pack is the app's own assets/language/language/en.json; the French
 * one is that pack with some texts translated.
 */
public class LanguageEndpoints {

    /** A test sets this to serve packs whose content does not match the md5 the config lists. */
    public static volatile boolean badPack = false;

    private static final String BASE = "http://127.0.0.1:18770";

    private static final String EN_PACK = "src/main/assets/language/language/en.json";

    private static final String[][] FRENCH = {
            {"lt_other_common_tips", "Astuces"},
            {"lt_other_common_ok", "OK"},
            {"lt_other_common_cancel", "Annuler"},
            {"lt_android_success_text", "Réussi"},
            {"lt_android_fail_text", "Échec"},
            {"lt_android_setting_text", "Paramètres"},
            {"lt_android_data_format_msg", "Erreur de données. Veuillez réessayer plus tard."},
            {"lt_android_network_abnormal_msg", "Erreur réseau. Vérifiez votre connexion et réessayez."},
            {"lt_android_wait_page_load_msg", "Chargement, veuillez patienter..."},
            {"lt_android_wait_login_msg", "Connexion, veuillez patienter..."},
            {"lt_android_login_success_msg", "Connexion réussie"},
            {"lt_android_pay_success_msg", "Paiement réussi"},
            {"lt_android_pay_fail_msg", "Échec du paiement"},
            {"lt_customer_common_contact", "Nous contacter"},
            {"lt_login_common_account_center_title", "Centre du compte"},
            {"lt_privacy_common_title", "Conditions d'utilisation et politique de confidentialité"},
            {"lt_privacy_common_read_protocol", "J'ai lu et j'accepte les conditions d'utilisation et la politique de confidentialité"},
            {"lt_privacy_common_agree", "Accepter"},
            {"lt_privacy_common_disagree", "Refuser"},
            {"lt_privacy_common_privacy_policy", "Politique de confidentialité"},
            {"lt_privacy_common_user_agreement", "Conditions d'utilisation"},
    };

    /**
     * Answers GET /language/...: the config or a pack, null (404) for anything else. SdkServer
     * routes the "/language/" prefix here.
     */
    public static String handle(SdkServer.Request request) throws IOException {
        String path = request.path;
        if (path.equals("/language/languageConfig.json")) {
            Map<String, Object> config = new LinkedHashMap<>();
            config.put("en", entry("en", "English"));
            config.put("fr", entry("fr", "Français"));
            return new Gson().toJson(config);
        }
        if (path.matches("/language/(en|fr)/\\1_text\\.json")) {
            String body = pack(path.split("/")[2]);
            return badPack ? body.replace("\"OK\"", "\"0K\"") : body;
        }
        return null;
    }

    private static Map<String, String> entry(String code, String name) throws IOException {
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("name", name);
        entry.put("version", "1");
        entry.put("url", BASE + "/language/" + code + "/" + code + "_text.json");
        entry.put("md5", md5(pack(code)));
        return entry;
    }

    private static String pack(String code) throws IOException {
        String en = new String(Files.readAllBytes(Paths.get(EN_PACK)), StandardCharsets.UTF_8);
        if ("en".equals(code)) {
            return en;
        }
        Map<String, String> texts = new Gson().fromJson(en, new TypeToken<LinkedHashMap<String, String>>() {}.getType());
        for (String[] text : FRENCH) {
            texts.put(text[0], text[1]);
        }
        return new Gson().toJson(texts);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
