// 平台列表插件基类的替身：与表单插件相同，视图为列表视图
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
}
