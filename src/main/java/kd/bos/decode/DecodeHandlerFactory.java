/*
 * Tells client designer, rule and validator controls which field names to encode and decode, and
 * selects the server-side decoder for an encoding type. Each send method builds a small map and
 * pushes it to the named control through IClientViewProxy.invokeControlMethod with the
 * setEncodingKeys method. getDecodeHandler returns a new handler instance on every call.
 */
package kd.bos.decode;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

/**
 * 解析器工厂
 *
 */
public class DecodeHandlerFactory {

    /**
     * 设置设计器需要加密的字段
     */
    public static String[] DEFAULT_DESIGNER_ARRAY = {"Rules", "ClientRules", "Operations", "MustInputCondition", "Filter"};
    /**
     * 设置Rule需要加密的字段
     */
    public static String[] DEFAULT_RULE_ARRAY = {"description", "PreDescription", "PreCondition"};
    /**
     * 设置属性点击需要加密的字段
     */
    public static String[] PROPERTCLICK_ARRAY = {"OperationKey"};

    /**
     * 给设计器发送加密的字段信息，让其做加密解密操作
     *
     * @param key             控件标识
     * @param clientViewProxy 客户端视图代理
     */
    public static void sendDesignerEncodingElements(String key, IClientViewProxy clientViewProxy) {
        Map<String, Object> map = new HashMap<>();
        // The designer is the only control that receives two lists: propertyClick for the
        // property-click key and default for the item fields.
        map.put("propertyClick", PROPERTCLICK_ARRAY);
        // The default list names the same five item fields that Base64DecodeHandler.toDecode
        // decodes on the server side.
        map.put("default", DEFAULT_DESIGNER_ARRAY);
        clientViewProxy.invokeControlMethod(key, "setEncodingKeys", map);
    }

    /**
     * 给规则组件发送加密的字段信息，让其做加密解密操作
     *
     * @param key             控件标识
     * @param clientViewProxy 客户端视图代理
     */
    public static void sendRuleEncodingElements(String key, IClientViewProxy clientViewProxy) {
        Map<String, Object> map = new HashMap<>();
        map.put("default", DEFAULT_RULE_ARRAY);
        clientViewProxy.invokeControlMethod(key, "setEncodingKeys", map);
    }

    /**
     * 给校验规则组件发送加密的字段信息，让其做加密解密操作
     *
     * @param key             控件标识
     * @param clientViewProxy 客户端视图代理
     */
    public static void sendValidatorEncodingElements(String key, IClientViewProxy clientViewProxy) {
        Map<String, Object> map = new HashMap<>();
        // The validator control receives an empty string under default, not a list of field names.
        map.put("default", "");
        clientViewProxy.invokeControlMethod(key, "setEncodingKeys", map);
    }

    /**
     * 获取解密类型
     *
     * @param type 加密类型
     * @return 解析器
     */
    public static IDecodeHandler getDecodeHandler(String type) {
        // The comparison is exact and case-sensitive. "base64" selects Base64DecodeHandler, while
        // "BASE64", null or any other value falls back to DefaultDecodeHandler.
        if ("base64".equals(type)) {
            return new Base64DecodeHandler();
        }
        return new DefaultDecodeHandler();
    }
}
