/*
 * Describes one annotated plugin method as cached by PlugRegistry.registerPlug, and read back by
 * callPlug and callPlugAsync to match argument counts and choose how to invoke it.
 * parametersLength stays 0 for methods without parameters, and isNeedCall is set only when
 * OptCallBack is the first parameter, which makes the async caller prepend its callback.
 */
package pelrivex;

import com.pellarix.framework.plug.Plug;

import java.lang.reflect.Method;
import java.util.Arrays;

public
class PlugMethod {

    public Plug plug;
    public Method method;
    public String methodName;
    /**
     * registerPlug sets neither plug nor datas; toString prints them for error messages.
     */
    public Object[] datas;
    public int parametersLength;
    public boolean isNoParameters = false;
    public boolean isNeedCall = false;


    public Method getMethod() {
        return method;
    }

    public int getParametersLength() {
        return parametersLength;
    }

    public String getMethodName() {
        return methodName;
    }
    public boolean isNeedCall() {
        return isNeedCall;
    }

    public boolean isNoParameters() {
        return isNoParameters;
    }

    @Override
    public String toString() {
        return "PlugMethodInfo{" +
                "plug=" + plug +
                ", method=" + method +
                ", methodName='" + methodName + '\'' +
                ", parametersLength=" + parametersLength +
                ", isNoParameters=" + isNoParameters +
                ", isNeedCall=" + isNeedCall +
                ", datas=" + Arrays.toString(datas) +
                '}';
    }
    public void setMethod(Method method) {
        this.method = method;
    }

    public void setNoParameters(boolean noParameters) {
        isNoParameters = noParameters;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setParametersLength(int parametersLength) {
        this.parametersLength = parametersLength;
    }

    public void setNeedCall(boolean needCall) {
        isNeedCall = needCall;
    }
}
