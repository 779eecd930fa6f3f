// Stand-in for the host platform's IFormPlugin: a form plug-in (the module's callers are these).
package kd.bos.form.plugin;

public interface IFormPlugin {
}
