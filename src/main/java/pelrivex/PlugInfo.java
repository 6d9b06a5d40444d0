package pelrivex;

import com.pellarix.framework.plug.Plug;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个已注册插件：名字、实例、优先级，以及按调用名缓存的 APlugFunc 方法
 */
public
class PlugInfo {

    private String name;
    private Plug plug;
    private int priority;
    /**
     * A HashMap, so a lookup with a null method name finds nothing instead of throwing.
     */
    private final Map<String, List<PlugMethod>> methods = new HashMap<>();

    public void setName(String name) {
        this.name = name;
    }

    public Plug getPlug() {
        return plug;
    }

    public void setPlug(Plug plug) {
        this.plug = plug;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Map<String, List<PlugMethod>> getMethods() {
        return methods;
    }
}
