/*
 * Builds Java source text for interceptor handler classes out of an EagleEyeInterceptor's rules.
 * Each to*JavaCode method first picks a class name, either the caller's or a prefix plus the
 * interceptor's hash code. It then sends each rule's generated if-block into the before, after or
 * exception method body according to both the rule's and the interceptor's phase flags, wraps
 * those bodies in a class implementing the matching interface, and logs the result through
 * EagleEye.selfLog. The client, server and trace variants share generateHeadCode and wrap each
 * rule in try/catch. The custom variant does neither and brackets its bodies with
 * startLocal/endLocal calls.
 */
package com.taobao.eagleeye.rule;

import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.utils.RuleUtils;

public class EagleEyeInterceptorConvertor {

    /**
     * Source fragment that fills an insertion-ordered map queryParams from httpRequest's query
     * string. It splits pairs on '&' and each pair at its first '=', URL-decodes key and value as
     * UTF-8, and keeps the raw text if decoding throws. For example a=1&x&b=c=d gives {a=1,
     * b=c=d}, dropping x; a repeated key keeps its last value.
     */
    private static String getParamsCode =
            "Map<String,String>queryParams=new LinkedHashMap<String,String>();\n" +
                    "String[] params=httpRequest.getQueryString()==null?new String[0]:httpRequest.getQueryString().split(\"&\");\n" +
                    "for(String param:params){\n" +
                    "int idx=param.indexOf(\"=\");\n" +
                    "if(idx<0)continue;\n" +
                    "try{\n" +
                    "queryParams.put(URLDecoder.decode(param.substring(0,idx),\"UTF-8\"),URLDecoder.decode(param.substring(idx+1),\"UTF-8\"));\n" +
                    "}catch(UnsupportedEncodingException e){\n" +
                    "queryParams.put(param.substring(0, idx), param.substring(idx + 1));\n" +
                    "}\n" +
                    "}\n";

    /**
     * Class-name prefixes; a default generated name is prefix plus the interceptor's hash code,
     * e.g. ClientEagleEyeInterceptorHandlerImpl12345.
     */
    public static String TRACE_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME = "TraceEagleEyeInterceptorHandlerImpl";
    public static String CLIENT_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME = "ClientEagleEyeInterceptorHandlerImpl";
    public static String SERVER_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME = "ServerEagleEyeInterceptorHandlerImpl";
    public static String CUSTOM_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME = "SceneFunctionalInterceptorImpl";

    /**
     * Passes a null name, so the two-argument form falls back to the default client class name.
     */
    public static String toClientJavaCode(EagleEyeInterceptor interceptor) {
        return toClientJavaCode(interceptor, null);
    }

    public static String toServerJavaCode(EagleEyeInterceptor interceptor) {
        return toServerJavaCode(interceptor, null);
    }

    public static String toCustomJavaCode(EagleEyeInterceptor interceptor) {
        // Math.abs keeps a minus sign out of the default name, so a hash of -42 gives
        // SceneFunctionalInterceptorImpl42.
        return toCustomJavaCode(interceptor, CUSTOM_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + String.valueOf(Math.abs(interceptor.hashCode())));
    }

    public static String toCustomJavaCode(EagleEyeInterceptor interceptor, String className) {

        // The service is required because the startLocal line below reads its class and method
        // names.
        if (interceptor == null || interceptor.getService() == null) {
            return null;
        }

        if (className == null || className.isEmpty()) {
            className = CUSTOM_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + String.valueOf(interceptor.hashCode());
        }

        // Custom handlers get their own package and imports instead of generateHeadCode, so the
        // generated body can only rely on EagleEye and the scene interceptor package.
        String headerCode =
                "package com.taobao.eagleeye.scene.interceptor.impl;\n" +
                        "import com.taobao.eagleeye.scene.interceptor.*;\n" +
                        "import com.taobao.eagleeye.EagleEye;\n";

        // Every custom before body starts with startLocal using the interceptor name, service
        // class, service method and the generated method's args, ahead of any rule code.
        String beforeExec =
                "EagleEye.startLocal(\"" + interceptor.getName() + "\",\"" + interceptor.getService().getClassName() + "\",\"" + interceptor.getService().getMethodName() + "\",args);\n";
        String afterExec = "";

        // A rule is emitted only when both the rule and the interceptor enable that phase; rules
        // keep list order, there is no exception phase here, and false means no try/catch around
        // each rule.
        if (interceptor.getRules() != null && !interceptor.getRules().isEmpty()) {
            for (Rule oneCondition : interceptor.getRules()) {
                if (oneCondition.isBeforeExec() && interceptor.isBeforeExec()) {
                    beforeExec = beforeExec + generateOneRuleCode(interceptor, oneCondition, false);
                }

                if (oneCondition.isAfterExec() && interceptor.isAfterExec()) {
                    afterExec = afterExec + generateOneRuleCode(interceptor, oneCondition, false);
                }
            }
        }

        // endLocal always runs after the rule code, with "00" when throwable is null and "01"
        // otherwise, so each startLocal in before is paired with one endLocal.
        afterExec = afterExec +
                        "if(throwable == null) {\n" +
                        "EagleEye.endLocal(\"00\",null,null,result);\n" +
                        "}\n" +
                        "else {\n" +
                        "EagleEye.endLocal(\"01\",null,null,result);\n" +
                        "}\n";

        // The parameter names target, args, result and throwable are the names the generated rule
        // and endLocal code refer to.
        String beforeExecCode = "@Override\n" +
                "public void before(Object target, Object[] args) {\n" +
                beforeExec + "}\n";


        String afterExecCode = "@Override\n" +
                "public void after(Object target, Object[] args, Object result, Throwable throwable) {\n" +
                afterExec + "}\n";

        String classCode = "public class " + className + " implements SceneFunctionalInterceptor {\n" +
                beforeExecCode + afterExecCode + "}\n";

        String sourceCode = headerCode + classCode;

        // The full generated source is logged before it is returned.
        EagleEye.selfLog("[INFO] generate custom EagleEye interceptor handler source code " + className + "\n" + sourceCode);

        return sourceCode;
    }

    public static String toClientJavaCode(EagleEyeInterceptor interceptor, String className) {
        // Unlike the custom variant, a missing service is not checked here because no generated
        // line reads it.
        if (interceptor == null) {
            return null;
        }

        if (className == null || className.isEmpty()) {
            className = CLIENT_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + String.valueOf(interceptor.hashCode());
        }

        // Client, server and trace classes share one header, so they all get the same package and
        // imports.
        String headerCode = generateHeadCode();

        String beforeExec = "";
        String afterExec = "";
        String catchExp = "";

        // A single rule can be copied into more than one method if it enables several phases; each
        // copy is wrapped in its own try/catch, so a failing rule does not stop the rules after
        // it.
        if (interceptor.getRules() != null && !interceptor.getRules().isEmpty()) {
            for (Rule oneCondition : interceptor.getRules()) {
                if (oneCondition.isBeforeExec() && interceptor.isBeforeExec()) {
                    beforeExec = beforeExec + generateOneRuleCode(interceptor, oneCondition, true);
                }

                if (oneCondition.isAfterExec() && interceptor.isAfterExec()) {
                    afterExec = afterExec + generateOneRuleCode(interceptor, oneCondition, true);
                }

                if (oneCondition.isAfterException() && interceptor.isAfterException()) {
                    catchExp = catchExp + generateOneRuleCode(interceptor, oneCondition, true);
                }
            }
        }

        String beforeExecCode = "@Override\n" +
                "public void beforeExec(RpcContext_inner ctx, Object[] params) {\n" +
                beforeExec + "}\n";

        String afterExecCode = "@Override\n" +
                "public void afterExec(RpcContext_inner ctx, Object returnObj) {\n" +
                afterExec + "}\n";

        String catchExpCode = "@Override\n" +
                "public void afteException(Exception e) {" +
                catchExp + "}\n";

        // Besides the three callbacks, the generated class stores a name through setName/getName
        // so the handler instance can be labelled.
        String classCode = "public class " + className + " implements ClientEagleEyeInterceptorHandler {\n" +
                "private String name;\n" +
                "@Override\n" +
                "public void setName(String name){\n" +
                "this.name=name;\n" +
                "}\n" +
                "@Override\n" +
                "public String getName(){\n" +
                "return name;\n" +
                "}\n" +
                beforeExecCode + afterExecCode + catchExpCode + "}\n";

        String sourceCode = headerCode + classCode;

        EagleEye.selfLog("[INFO] generate client EagleEye interceptor handler source code " + className + "\n" + sourceCode);

        return sourceCode;
    }


    /**
     * Same generation as toClientJavaCode except for the implemented interface and the log text;
     * changes to one usually apply to both.
     */
    public static String toServerJavaCode(EagleEyeInterceptor interceptor, String className) {
        if (interceptor == null) {
            return null;
        }

        if (className == null || className.isEmpty()) {
            className = SERVER_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + String.valueOf(interceptor.hashCode());
        }

        String headerCode = generateHeadCode();

        String beforeExec = "";
        String afterExec = "";
        String catchExp = "";

        if (interceptor.getRules() != null && !interceptor.getRules().isEmpty()) {
            for (Rule oneCondition : interceptor.getRules()) {
                if (oneCondition.isBeforeExec() && interceptor.isBeforeExec()) {
                    beforeExec = beforeExec + generateOneRuleCode(interceptor, oneCondition, true);
                }

                if (oneCondition.isAfterExec() && interceptor.isAfterExec()) {
                    afterExec = afterExec + generateOneRuleCode(interceptor, oneCondition, true);
                }

                if (oneCondition.isAfterException() && interceptor.isAfterException()) {
                    catchExp = catchExp + generateOneRuleCode(interceptor, oneCondition, true);
                }
            }
        }

        String beforeExecCode = "@Override\n" +
                "public void beforeExec(RpcContext_inner ctx, Object[] params) {\n" +
                beforeExec + "}\n";

        String afterExecCode = "@Override\n" +
                "public void afterExec(RpcContext_inner ctx, Object returnObj) {\n" +
                afterExec + "}\n";

        String catchExpCode = "@Override\n" +
                "public void afteException(Exception e) {" +
                catchExp + "}\n";

        String classCode = "public class " + className + " implements ServerEagleEyeInterceptorHandler {\n" +
                "private String name;\n" +
                "@Override\n" +
                "public void setName(String name){\n" +
                "this.name=name;\n" +
                "}\n" +
                "@Override\n" +
                "public String getName(){\n" +
                "return name;\n" +
                "}\n" +
                beforeExecCode + afterExecCode + catchExpCode + "}\n";

        String sourceCode = headerCode + classCode;

        EagleEye.selfLog("[INFO] generate server EagleEye interceptor handler source code " + className + "\n" + sourceCode);

        return sourceCode;
    }

    public static String toTraceJavaCode(EagleEyeInterceptor interceptor) {
        return toTraceJavaCode(interceptor, null);
    }

    /**
     * Differs from the client and server forms in that beforeExec takes the HttpServletRequest and
     * begins with the pre-work fragment, and afterExec takes a resultCode string instead of a
     * return object.
     */
    public static String toTraceJavaCode(EagleEyeInterceptor interceptor, String className) {
        if (interceptor == null) {
            return null;
        }

        if (className == null || className.isEmpty()) {
            className = TRACE_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + String.valueOf(interceptor.hashCode());
        }

        String headerCode = generateHeadCode();

        // The pre-work code is placed before any rule code, so queryParams already exists when a
        // rule condition or action refers to it.
        String preWorkInBefore = generatePreWorkCode(interceptor);

        String beforeExec = "";
        String afterExec = "";
        String catchExp = "";

        if (interceptor.getRules() != null && !interceptor.getRules().isEmpty()) {
            for (Rule rule : interceptor.getRules()) {
                if (rule.isBeforeExec() && interceptor.isBeforeExec()) {
                    beforeExec = beforeExec + generateOneRuleCode(interceptor, rule, true);
                }

                if (rule.isAfterExec() && interceptor.isAfterExec()) {
                    afterExec = afterExec + generateOneRuleCode(interceptor, rule, true);
                }

                if (rule.isAfterException() && interceptor.isAfterException()) {
                    catchExp = catchExp + generateOneRuleCode(interceptor, rule, true);
                }
            }
        }

        String beforeExecCode = "@Override\n" +
                "public void beforeExec(RpcContext_inner ctx, HttpServletRequest httpRequest) {\n" +
                preWorkInBefore +
                beforeExec + "}\n";

        String afterExecCode = "@Override\n" +
                "public void afterExec(RpcContext_inner ctx, String resultCode) {\n" +
                afterExec + "}\n";

        String catchExpCode = "@Override\n" +
                "public void afteException(Exception e) {" +
                catchExp + "}\n";

        String classCode = "public class " + className + " implements TraceEagleEyeInterceptorHandler {\n" +
                "private String name;\n" +
                "@Override\n" +
                "public void setName(String name){\n" +
                "this.name=name;\n" +
                "}\n" +
                "@Override\n" +
                "public String getName(){\n" +
                "return name;\n" +
                "}\n" +
                beforeExecCode + afterExecCode + catchExpCode + "}\n";

        String sourceCode = headerCode + classCode;

        EagleEye.selfLog("[INFO] generate trace EagleEye interceptor handler source code " + className + "\n" + sourceCode);

        return sourceCode;
    }

    // For rpc type 0, emits query string parsing when a biz metric reads from the query string
    private static String generatePreWorkCode(EagleEyeInterceptor interceptor) {
        String res = "";

        // Any other rpc type gets an empty string, so nothing is prepended to beforeExec.
        if (interceptor.getRpcType() == 0) {
            boolean addGetParams = false;
            boolean addGetCookies = false;

            String getCookies = "";

            // A null metric map adds nothing; one metric whose value starts with
            // queryStringParams. is enough, and the fragment is added at most once however many
            // metrics match.
            if (interceptor.getBizMetrics() != null) {
                for (BizMetric bizMetric : interceptor.getBizMetrics().values()) {
                    if (bizMetric.getValue().startsWith("queryStringParams.")) {
                        addGetParams = true;
                    }
                }
            }

            if (addGetParams) {
                res = res + getParamsCode;
            }

            if (addGetCookies) {
                res = res + getCookies;
            }
        }

        return res;
    }

    /**
     * Produces "if(<condition>)\n{\n<actions>}\n" using RuleUtils; for example a condition c with
     * actions A and B gives if(c) { A B }, with the actions in list order, and an empty action
     * list gives an empty block.
     */
    private static String generateOneRuleCode(EagleEyeInterceptor interceptor, Rule rule, boolean tryCatch) {
        String res = "";

        // With tryCatch, an exception from this rule's code is caught and logged, and the rules
        // after it in the same method still run.
        if (tryCatch) {
            res += "try{\n";
        }

        res += "if(";
        res += RuleUtils.parseConditionsToJavaCode(interceptor, rule.getCondition());
        res += ")\n{\n";
        for (String action : rule.getActions()) {
            res += RuleUtils.parseActionToJavaCode(interceptor, action);
        }
        res += "}\n";

        if (tryCatch) {
            res += "}\n";
            res += "catch (Exception e) {\n";
            // The log message carries the interceptor name so a failing generated rule can be
            // traced to its definition.
            res += "EagleEye.selfLog(\"[ERROR] Fail to parse EagleEyeInterceptor(" + interceptor.getName() + ").\", e);\n";
            res += "}\n";
        }

        return res;
    }

    /**
     * Also imports URLDecoder, LinkedHashMap, Map and UnsupportedEncodingException, which the
     * query-string fragment needs, even in classes that never include that fragment.
     */
    public static String generateHeadCode() {
        String headerCode =
                "package com.taobao.eagleeye.handler;\n" +
                        "import javax.servlet.http.HttpServletRequest;\n" +
                        "import com.alibaba.fastjson.*;\n" +
                        "import com.taobao.eagleeye.EagleEye;\n" +
                        "import com.taobao.eagleeye.RpcContext_inner;\n" +
                        "import java.net.URLDecoder;\n" +
                        "import java.util.LinkedHashMap;\n" +
                        "import java.util.Map;\n" +
                        "import java.io.UnsupportedEncodingException;\n";
        return headerCode;
    }
}
