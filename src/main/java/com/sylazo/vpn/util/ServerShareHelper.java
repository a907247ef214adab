/*
 * Turns a stored server into a share link, and from there into a QR bitmap or an import, and
 * imports raw config text through ConfigTextParser. buildShareLink loads the ServerConfig through
 * ServerRepository, writes the scheme of its type and appends the matching formatter's URI. Any
 * failure yields an empty string, which the public methods turn into -1 or null. The class also
 * opens MMKV stores lazily in multi-process mode and exposes only the SETTING store.
 */
package com.sylazo.vpn.util;

import kotlin.LazyKt;
import kotlin.Lazy;
import kotlin.NoWhenBranchMatchedException;

import kotlin.jvm.internal.Intrinsics;

import protocol.ShadowsocksFormatter;
import protocol.SocksFormatter;
import protocol.TrojanFormatter;
import protocol.VlessFormatter;
import protocol.VmessFormatter;
import protocol.WireguardFormatter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.sylazo.vpn.dto.ServerConfig;
import com.tencent.mmkv.MMKV;

public final class ServerShareHelper {
    public static final ServerShareHelper INSTANCE = new ServerShareHelper();
    private static final Lazy<MMKV> mainStore = LazyKt.lazy(ServerShareHelper::openMainStore);
    private static final Lazy<MMKV> serverRawStore = LazyKt.lazy(ServerShareHelper::openServerRawStore);
    private static final Lazy<MMKV> settingStore = LazyKt.lazy(ServerShareHelper::openSettingStore);
    private static final Lazy<MMKV> subStore = LazyKt.lazy(ServerShareHelper::openSubStore);

    private ServerShareHelper() {
    }

    private final String buildShareLink(String guid) {
        String link;
        try {
            // A blank or unknown guid gives a null config and so an empty link.
            ServerConfig config = ServerRepository.INSTANCE.getServerConfig(guid);
            if (config == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            // The scheme comes first; for CUSTOM nothing follows it, so the link is empty, and
            // refused by callers, only if that scheme is empty too.
            sb.append(config.getConfigType().getProtocolScheme());
            // A type not listed here throws NoWhenBranchMatchedException, and the catch below turns it
            // into "".
            switch (config.getConfigType()) {
                case VMESS:
                    link = VmessFormatter.INSTANCE.toUri(config);
                    break;
                case SHADOWSOCKS:
                    link = ShadowsocksFormatter.INSTANCE.toUri(config);
                    break;
                case SOCKS:
                    link = SocksFormatter.INSTANCE.toUri(config);
                    break;
                case VLESS:
                    link = VlessFormatter.INSTANCE.toUri(config);
                    break;
                case TROJAN:
                    link = TrojanFormatter.INSTANCE.toUri(config);
                    break;
                case WIREGUARD:
                    link = WireguardFormatter.INSTANCE.toUri(config);
                    break;
                case CUSTOM:
                    link = "";
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            sb.append(link);
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static final MMKV openMainStore() {
        return MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE);
    }

    private static final MMKV openServerRawStore() {
        return MMKV.mmkvWithID("SERVER_RAW", MMKV.MULTI_PROCESS_MODE);
    }

    private static final MMKV openSettingStore() {
        return MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE);
    }

    private static final MMKV openSubStore() {
        return MMKV.mmkvWithID("SUB", MMKV.MULTI_PROCESS_MODE);
    }

    /**
     * The first call opens the SETTING store, and later calls reuse it.
     */
    public final MMKV getSettingStore() {
        return settingStore.getValue();
    }

    /**
     * Returns 0 after the link is handed to StatusFormatter.importConfig, and -1 when no link
     * could be built or the import throws.
     */
    public final int shareConfig(Context context, String guid) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(guid, "guid");
        try {
            // buildShareLink catches its own errors, so the catch below mainly sees failures from
            // importConfig.
            String link = buildShareLink(guid);
            if (TextUtils.isEmpty(link)) {
                return -1;
            }
            StatusFormatter.INSTANCE.importConfig(context, link);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * A null guid returns -1 without parsing, as do an invalid parse result and any exception. The
     * parser's result text is what gets imported, not the guid itself.
     */
    public final int importConfigText(Context context, String guid) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (guid != null) {
            try {
                ConfigTextParser.ParseResult result = ConfigTextParser.INSTANCE.parse(context, guid);
                if (result.isValid()) {
                    StatusFormatter.INSTANCE.importConfig(context, result.getText());
                    return 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public final Bitmap createQrCode(final String guid) {
        Intrinsics.checkNotNullParameter(guid, "guid");
        try {
            String link = buildShareLink(guid);
            if (TextUtils.isEmpty(link)) {
                return null;
            }
            // Size 0 with mask 2 makes the generator use its default, giving an 800 by 800 bitmap;
            // the generator's own failures also come back as null.
            return QrCodeGenerator.renderQrBitmap$default(QrCodeGenerator.INSTANCE, link, 0, 2, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
