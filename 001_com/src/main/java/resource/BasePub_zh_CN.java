/*
 * Table chosen by ResourceLoader when the default locale renders as zh_CN; it repeats the default
 * keys with Unicode-escaped text and adds money-wording entries.
 */
package resource;

import java.util.ListResourceBundle;

/**
 * 简体中文资源包
 */

public class BasePub_zh_CN extends ListResourceBundle
{
    protected Object[][] getContents()
    {
        return this.content;
    }

    /**
     * ResourceLoader links no parent bundle, so every key needed under this locale must appear
     * here. currencyUnit and capitalMoney hold char arrays, which must be read with getObject and
     * a cast.
     */
    private final Object[][] content =
    {
    /** 错误消息 */
    { "failToConnect", "\u7f51\u7edc\u4e0d\u901a" },
    { "cannotFindServlet", "\u65e0\u6cd5\u627e\u5230\u670d\u52a1\u7a0b\u5e8f{0}" },

    { "tip", "\u63d0\u793a" },

    /** ZCFixPanel */
    { "ZCFixPanel.sureDialogTitle", "\u64cd\u4f5c\u786e\u8ba4" },

    // 默认字体家族，注意：含有中文的字符串均以Unicode形式表示的
    { "defaultFontFamily", "\u5b8b\u4f53" },

    // QueryDialog
    { "queryDialog.append", "\u9644\u52a0\u672c\u6b21\u7ed3\u679c" },

    { "currencyUnit", new char[]
    { '\u4ebf', '\u4edf', '\u4f70', '\u62fe', '\u4e07', '\u4edf', '\u4f70', '\u62fe' } },
    { "capitalMoney", new char[]
    { '\u96f6', '\u58f9', '\u8d30', '\u53c1', '\u8086', '\u4f0d', '\u9646', '\u67d2', '\u634c', '\u7396' } },
    { "yuan", "\u5143" },
    { "jiao", "\u89d2" },
    { "fen", "\u5206" },
    { "zero", "\u96f6" },
    { "zheng", "\u6574" },
    { "invalidNumber", "\u65e0\u6548\u6570\u5b57 {1}" },
    { "cannotBeNegative", "\u4e0d\u80fd\u4e3a\u8d1f\u503c" } };
}
