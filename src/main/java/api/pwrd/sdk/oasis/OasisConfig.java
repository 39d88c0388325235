package api.pwrd.sdk.oasis;

import com.lannorio.sdk.CurrencyCode;
import com.lannorio.sdk.OASISPlatformConstant;

import java.util.Arrays;
import java.util.List;

/**
 * oasis 配置
 */
public final class OasisConfig {

    // 需要上报打点的等级
    public static final List LEVEL_EVENTS = Arrays.asList(1, 3, 5, 10, 15, 20, 25, 30);

    // 支付币种
    public static final CurrencyCode CURRENCY = CurrencyCode.USD;

    // 游戏方需要确认语言
    public static final OASISPlatformConstant.Language LANGUAGE = OASISPlatformConstant.Language.ES;
}
