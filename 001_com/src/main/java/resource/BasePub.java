/*
 * Default table, loaded when no class exists for the current locale; ListResourceBundle answers
 * lookups from the array that getContents returns.
 */
package resource;

import java.util.ListResourceBundle;

/**
 * 默认资源包
 */

public class BasePub extends ListResourceBundle
{
    protected Object[][] getContents()
    {
        return this.content;
    }

    private final Object[][] content =
    {
    /** 错误消息 */
    { "failToConnect", "Fail to connect server" },
    { "cannotFindServlet", "Not find servlet {0}" },

    { "tip", "Tip" },

    /** ZCFixPanel */
    { "ZCFixPanel.sureDialogTitle", "Are you sure" },

    // 默认字体家族
    { "defaultFontFamily", "Dialog" },

    // QueryDialog
    { "queryDialog.append", "Append result" } };
}
