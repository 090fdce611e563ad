/*
 * Loads ResourceBundle subclasses by class name, keeping one instance per package-qualified name,
 * and builds Swing icons from GIF files on the classpath. getBundle(String) does the work: it
 * prefixes bare names with the resource package, tries the class for the default locale, falls
 * back to the unsuffixed class, then instantiates it and caches it in a shared table. The
 * no-argument getBundle and getString route through it with the BasePub name. createImageIcon
 * resolves an image path against a class, which defaults to this one.
 */
package com.solrinix.util;

import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import java.util.Hashtable;

/**
 * 资源（图像图标、字符串）加载工具类。
 * <p>
 * 从默认的资源包resource.BasePub中获取资源如下：
 * ResourceLoader.getString("key");
 * <p>
 * 从其它资源包如resource.pos中获取资源如下：
 * ResourceLoader.getBundle("pos").getString("key");
 * <p>
 * 获取图像图标如下：ResourceLoader.createImageIcon("test");
 * 注意，此时存在一个假设，图像文件必须是类路径/images之下的gif文件
 */
public final class ResourceLoader
{
    /**
     * Shared by all callers and keyed by the unsuffixed name, so once a bundle is cached, a later
     * change of the default locale still returns that first instance.
     */
    private static Map bundleCache = new Hashtable(3, 1.0f);

    public static final String DEFAULT_BUNDLE = "BasePub";

    /**
     * Static-only utility; no instances.
     */
    private ResourceLoader()
    {
    }

    /**
     * 获取默认资源
     */
    public static ResourceBundle getBundle()
    {
        return ResourceLoader.getBundle(DEFAULT_BUNDLE);
    }

    /**
     * 获取默认资源字符串
     */
    public static String getString(String key)
    {
        // ResourceBundle.getString throws MissingResourceException for an absent key and
        // ClassCastException for a non-string value.
        return ResourceLoader.getBundle().getString(key);
    }

    /**
     * 以类的方式加载资源包，并按名称缓存
     */
    public static ResourceBundle getBundle(String bundleName)
    {
        // 没有包名时以resource为包名
        if (bundleName.indexOf('.') == -1)
            bundleName = new String(new char[] { 'r', 'e', 's', 'o', 'u', 'r', 'c', 'e', '.' }).concat(bundleName);

        // 取缓存
        ResourceBundle bundle = (ResourceBundle) bundleCache.get(bundleName);
        if (bundle != null)
            return bundle;

        Class bundleClass = null;
        // 获取区域信息
        Locale locale = Locale.getDefault();
        String localeName = locale.toString();

        String localizedName = bundleName;
        // For example, "pos" under locale zh_CN becomes "resource.pos_zh_CN"; a locale with only a
        // variant renders empty, so three underscores join the variant.
        if (localeName.length() > 0)
            localizedName = localizedName.concat("_".concat(localeName));
        else if (locale.getVariant().length() > 0)
            localizedName = localizedName.concat("___".concat(locale.getVariant()));

        // Only two candidates are tried, with no language-only step: for zh_CN, "resource.pos_zh"
        // is never attempted.
        try
        {
            // 首先试图从指定的Locale加载
            bundleClass = Class.forName(localizedName);
        }
        catch (Exception e)
        {
            // 从默认的Locale加载
            try
            {
                bundleClass = Class.forName(bundleName);
            }
            catch (Exception e2)
            {
            }
        }
        // 还是无效，则加载失败
        if (bundleClass == null)
        {
            throw new RuntimeException("Can't find resource ".concat(String.valueOf(bundleName)));
        }
        try
        {
            // Needs a public no-argument constructor; instantiation or cast failures are rethrown
            // carrying only the cause's text, and nothing is cached.
            bundle = (ResourceBundle) bundleClass.newInstance();
            bundleCache.put(bundleName, bundle);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }

        return bundle;
    }

    /**
     * 创建图标，图标文件为/images之下的gif文件
     */
    public static Icon createImageIcon(String fileName)
    {
        return createImageIcon(null, fileName);
    }

    /**
     * 创建图标，图标文件为/images之下的gif文件
     */
    public static Icon createImageIcon(Class resourceClass, String fileName)
    {
        if (resourceClass == null)
            resourceClass = ResourceLoader.class;
        // For example, "test" resolves to "/images/test.gif"; the leading slash makes the path
        // absolute from the classpath root.
        URL imgURL = resourceClass
                .getResource(new StringBuffer().append(new String(new byte[] { '/', 'i', 'm', 'a', 'g', 'e', 's', '/' }))
                        .append(fileName).append(new String(new byte[] { '.', 'g', 'i', 'f' })).toString());
        // A missing file yields null rather than an exception, so callers must check.
        return imgURL != null ? new ImageIcon(imgURL) : null;
    }
}
