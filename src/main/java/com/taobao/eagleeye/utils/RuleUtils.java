/*
 * Turns a small rule language into Java source text, as expression or statement strings.
 * parseConditionsToJavaCode splits a condition on && and ||. parseSingleConditionToJavaCode picks
 * the operator in each piece and hands both sides to param2String. param2String swaps each p(name)
 * reference for an expression that parseParam chooses from the interceptor's biz metrics and rpc
 * type. parseActionToJavaCode sends sn(...) actions to ScenarioUtils and addHeader(...) actions to
 * ActionUtils. All scanners treat a double quote not preceded by a backslash as a toggle for
 * quoted text; the condition scanners ignore operators inside quotes, and param2String keeps
 * spaces inside quotes.
 */
package com.taobao.eagleeye.utils;

import com.taobao.eagleeye.rule.BizMetric;
import com.taobao.eagleeye.rule.BizMetricType;
import com.taobao.eagleeye.rule.DataType;
import com.taobao.eagleeye.rule.EagleEyeInterceptor;

public class RuleUtils {
    public static final String EMPTY_STRING = "";

    // Translates a single comparison ("1", "**~", "~=", "==", ">=", "<=", ">", "<", "!", "[]") into a Java expression.
    private static String parseSingleConditionToJavaCode(EagleEyeInterceptor interceptor,String condition){
        // A bare "1" is the always-true condition.
        if(condition.length()==1&&condition.charAt(0)=='1'){
            return "true";
        }

        // Text after a leading "**~" is passed through verbatim, with no parameter replacement.
        if(condition.length()>3&&condition.charAt(0)=='*'&&condition.charAt(1)=='*'&&condition.charAt(2)=='~'){
            return condition.substring(3);
        }
        boolean ignore=false;

        // Scans left to right and the first operator found outside quotes decides the result, so
        // in "a!=b" the '!' at index 1 is handled before the '=' is reached.
        for(int i=0;i<condition.length();i++){
            if(condition.charAt(i)=='\"'&&(i==0||condition.charAt(i-1)!='\\'))
                ignore=!ignore;

            if(condition.charAt(i)=='='){
                // For two-character operators ending in '=', left stops before the operator's
                // first character; e.g. "p(a)>=3" gives i=5, left "p(a)" and right "3".
                String left=condition.substring(0,i-1);
                String right=(i+1<condition.length())?condition.substring(i+1):"";
                if(i!=0&&condition.charAt(i-1)=='~'&&!ignore){
                    return parseSingleConditionStringEqualToJavaCode(interceptor,left,right);
                }else if(i!=0&&condition.charAt(i-1)=='='&&!ignore){
                    return parseSingleConditionNumEqualToJavaCode(interceptor,left,right);
                }else if(i!=0&&condition.charAt(i-1)=='>'&&!ignore){
                    return parseSingleConditionGreaterThanOrEqualToJavaCode(interceptor,left,right);
                }else if(i!=0&&condition.charAt(i-1)=='<'&&!ignore){
                    return parseSingleConditionLessThanOrEqualToJavaCode(interceptor,left,right);
                }

            }

            if(condition.charAt(i)=='>'){
                String left=condition.substring(0,i);
                String right=(i+1<condition.length())?condition.substring(i+1):"";
                // A '>' followed by '=' is skipped here so the '=' step handles ">=" on the next
                // pass; a '>' in the last position is never an operator.
                if(i!=condition.length()-1&&condition.charAt(i+1)!='='&&!ignore){
                    return parseSingleConditionGreaterThanToJavaCode(interceptor,left,right);
                }
            }

            if(condition.charAt(i)=='<'){
                String left=condition.substring(0,i);
                String right=(i+1<condition.length())?condition.substring(i+1):"";
                if(i!=condition.length()-1&&condition.charAt(i+1)!='='&&!ignore){
                    return parseSingleConditionLessThanToJavaCode(interceptor,left,right);
                }
            }

            if(condition.charAt(i)=='!'){
                String left=condition.substring(0,i);
                String right=(i+1<condition.length())?condition.substring(i+1):"";
                // A '!' followed by anything but '~' or '=' is string inequality, e.g. "a!b".
                if(i!=condition.length()-1&&condition.charAt(i+1)!='~'&&condition.charAt(i+1)!='='&&!ignore){
                    return parseSingleConditionStringNotEqualToJavaCode(interceptor,left,right);
                }
                if(i!=condition.length()-1&&condition.charAt(i+1)=='='&&!ignore){
                    // For "!=", right still begins with the '=', which substring(1) drops.
                    return parseSingleConditionNumNotEqualToJavaCode(interceptor,left,right.substring(1));
                }
            }

            if(condition.charAt(i)=='['&&i!=condition.length()-1&&condition.charAt(i+1)==']'&&!ignore){
                String left=condition.substring(0,i);
                // The right side begins after both bracket characters, so "a[]b" yields left "a"
                // and right "b".
                String right=(i+2<=condition.length())?condition.substring(i+2):"";
                return parseSingleConditionContainsToJavaCode(interceptor,left,right);

            }
        }

        // With no operator, the text comes back unchanged and is not passed through param2String.
        return condition;
    }


    private static String parseSingleConditionStringEqualToJavaCode(EagleEyeInterceptor interceptor,String left, String right) {
        // The null guard keeps equals from being called on null; the left expression is emitted
        // twice. For left X and right "x" the result is ((X)!=null&&(X).equals("x")).
        return "(("+param2String(interceptor,left)+")!=null&&("+param2String(interceptor,left)+").equals("+param2String(interceptor,right)+"))";
    }

    private static String parseSingleConditionNumEqualToJavaCode(EagleEyeInterceptor interceptor,String left, String right) {
        // Numeric and ordering forms put the plain Java operator between the translated sides; an
        // INT, LONG or DOUBLE destination type in parseParam is what turns a request-string side
        // into a number.
        return param2String(interceptor,left)+"=="+param2String(interceptor,right);
    }

    private static String parseSingleConditionGreaterThanOrEqualToJavaCode(EagleEyeInterceptor interceptor,String left, String right) {
        return param2String(interceptor,left)+">="+param2String(interceptor,right);
    }

    private static String parseSingleConditionLessThanOrEqualToJavaCode(EagleEyeInterceptor interceptor,String left, String right) {
        return param2String(interceptor,left)+"<="+param2String(interceptor,right);
    }

    private static String parseSingleConditionGreaterThanToJavaCode(EagleEyeInterceptor interceptor,String left, String right) {
        return param2String(interceptor,left)+">"+param2String(interceptor,right);
    }

    private static String parseSingleConditionLessThanToJavaCode(EagleEyeInterceptor interceptor,String left, String right) {
        return param2String(interceptor,left)+"<"+param2String(interceptor,right);
    }


    private static String parseSingleConditionStringNotEqualToJavaCode(EagleEyeInterceptor interceptor,String left, String right) {
        // Negates the whole guarded equality, so a null left side makes the inequality true.
        return "(!("+parseSingleConditionStringEqualToJavaCode(interceptor,left,right)+"))";
    }

    private static String parseSingleConditionNumNotEqualToJavaCode(EagleEyeInterceptor interceptor,String left, String right) {
        return param2String(interceptor,left)+"!="+param2String(interceptor,right);
    }

    private static String parseSingleConditionContainsToJavaCode(EagleEyeInterceptor interceptor,String left, String right) {
        // Guarded like string equality, so a null left side makes contains false.
        return "(("+param2String(interceptor,left)+")!=null&&"+param2String(interceptor,left)+".contains("+param2String(interceptor,right)+"))";
    }

    public static String getParamName(String param){
        // Strips the first two characters and the last one, so "p(abc)" gives "abc"; inputs
        // shorter than three characters give an empty string.
        if(param!=null&&param.length()>=3){
            return param.substring(2,param.length()-1);
        }else{
            return EMPTY_STRING;
        }
    }

    /**
     * Copies input into a compact expression, replacing every p(name) reference with parseParam's
     * expression for name.
     */
    public static String param2String(EagleEyeInterceptor interceptor,String input){
        String res="";
        boolean ignore=false;
        boolean isParam=false;
        String param="";
        for(int i=0;i<input.length();i++){
            if(input.charAt(i)=='\"'&&(i==0||input.charAt(i-1)!='\\'))
                ignore=!ignore;
            // "p(" opens a reference; the '(' at the next index fails both branches and is
            // dropped.
            if(i!=input.length()-1&&input.charAt(i)=='p'&&input.charAt(i+1)=='('){
                isParam=true;
            }else if(i==0||input.charAt(i-1)!='p'||input.charAt(i)!='('){
                // Inside a reference, characters up to the next ')' collect into the name, which
                // is translated and appended on ')'.
                if(isParam) {
                    if (input.charAt(i) == ')') {
                        res += parseParam(interceptor, param);
                        param = "";
                        isParam = false;
                    } else {
                        param += input.charAt(i);
                    }
                }else if(input.charAt(i)!=' '||ignore||(!res.isEmpty()&&Character.isJavaIdentifierPart(res.charAt(res.length()-1))
                        &&i+1<input.length()&&Character.isJavaIdentifierPart(input.charAt(i+1)))){
                    res+=input.charAt(i);
                }
            }
        }
        return res;

    }

    /**
     * A name absent from the biz metrics is returned unchanged. The expressions refer to
     * httpRequest, queryParams, ctx and EagleEye, which must be in scope where the generated code
     * runs.
     */
    private static String parseParam(EagleEyeInterceptor interceptor,String param){

        if(interceptor.getRpcType()==0){
            if(interceptor.getBizMetrics()!=null&&interceptor.getBizMetrics().containsKey(param)){
                // "params." is 7 characters, so a value "params.id" becomes
                // httpRequest.getParameter("id"), then is wrapped by destination type, e.g.
                // Integer.parseInt(...) for INT.
                if(interceptor.getBizMetrics().get(param).getValue().startsWith("params.")){
                    String resString= "httpRequest.getParameter(\""+interceptor.getBizMetrics().get(param).getValue().substring(7,interceptor.getBizMetrics().get(param).getValue().length())+"\")";
                    if(interceptor.getBizMetrics().get(param).getDestinationType()== DataType.INT){
                        return str2int(resString);
                    }else if(interceptor.getBizMetrics().get(param).getDestinationType()==DataType.LONG){
                        return str2long(resString);
                    }else if(interceptor.getBizMetrics().get(param).getDestinationType()==DataType.DOUBLE){
                        return str2double(resString);
                    }else{
                        return resString;
                    }
                }else if(interceptor.getBizMetrics().get(param).getValue().startsWith("queryStringParams.")){
                    // 18 is the length of "queryStringParams."; the value is read from queryParams
                    // and converted by destination type as above.
                    String resString= "queryParams.get(\""+interceptor.getBizMetrics().get(param).getValue().substring(18,interceptor.getBizMetrics().get(param).getValue().length())+"\")";
                    if(interceptor.getBizMetrics().get(param).getDestinationType()== DataType.INT){
                        return str2int(resString);
                    }else if(interceptor.getBizMetrics().get(param).getDestinationType()==DataType.LONG){
                        return str2long(resString);
                    }else if(interceptor.getBizMetrics().get(param).getDestinationType()==DataType.DOUBLE){
                        return str2double(resString);
                    }else{
                        return resString;
                    }

                }else if(interceptor.getBizMetrics().get(param).getValue().startsWith("headers.")){
                   // 8 is the length of "headers."; header values are never converted by
                   // destination type.
                   return "httpRequest.getHeader(\""+interceptor.getBizMetrics().get(param).getValue().substring(8,interceptor.getBizMetrics().get(param).getValue().length())+"\")";
                }else if(interceptor.getBizMetrics().get(param).getValue().equals("queryString")){
                    return "httpRequest.getQueryString()";
                }else if(interceptor.getBizMetrics().get(param).getBizMetricType()==BizMetricType.RT){
                    return "ctx.getTimeSpan1()";
                }else if(interceptor.getBizMetrics().get(param).getBizMetricType()==BizMetricType.RETURN&&interceptor.getBizMetrics().get(param).getValue().equals("resultCode")){
                    return "ctx.getResultCode()";
                }
            }
            // A known metric matching none of the branches above yields the parameter name itself,
            // not the metric value.
            return param;
        }else if(interceptor.getRpcType()==40){
            if(interceptor.getBizMetrics()!=null&&interceptor.getBizMetrics().containsKey(param)){
                if(interceptor.getBizMetrics().get(param).getBizMetricType()==BizMetricType.RT){
                    return "(EagleEye.getRpcContext()!= null ? (System.currentTimeMillis() - EagleEye.getRpcContext().getLocalCtxStartTime()):0)";
                }
                return interceptor.getBizMetrics().get(param).getValue();
            }
            return param;
        }else {
            if(interceptor.getBizMetrics()!=null&&interceptor.getBizMetrics().containsKey(param)){
                if(interceptor.getBizMetrics().get(param).getBizMetricType()==BizMetricType.RT){
                    return "ctx.getTimeSpan1()";
                }
                if(interceptor.getBizMetrics()!=null&&interceptor.getBizMetrics().containsKey(param)) {
                    String tmpParam = interceptor.getBizMetrics().get(param).getValue();

                    // "ctx.service" and "ctx.method" map to getter calls; any other value passes
                    // through verbatim.
                    if ("ctx.service".equals(tmpParam)) {
                        return "ctx.getServiceName()";
                    } else if ("ctx.method".equals(tmpParam)) {
                        return "ctx.getMethodName()";
                    } else {
                        return tmpParam;
                    }
                }
            }
            return param;
        }
    }

    /**
     * The parse call runs in the generated code, so a non-numeric value throws
     * NumberFormatException there.
     */
    private static String str2int(String input){
        return "Integer.parseInt("+input+")";
    }

    private static String str2double(String input){
        return "Double.parseDouble("+input+")";
    }

    private static String str2long(String input){
        return "Long.parseLong("+input+")";
    }

    public static String parseConditionsToJavaCode(EagleEyeInterceptor interceptor,String condition){
        // A null condition yields null; otherwise it is trimmed first.
        if(condition==null){
            return null;
        }
        String res="";
        condition=condition.trim();
        boolean ignore=false;
        int lastIndex=0;
        // Pieces are rejoined in order with their own operators and no added parentheses, so
        // Java's precedence of && over || governs the result; e.g. "p(a)>1&&p(b)~=\"x\"" yields
        // the translated a>1, then &&, then the guarded equals.
        for(int i=0;i<condition.length();i++){
            if(condition.charAt(i)=='\"'&&(i==0||condition.charAt(i-1)!='\\'))
                ignore=!ignore;
            if(condition.charAt(i)=='&'&&i!=0&&condition.charAt(i-1)=='&'&&!ignore){
                // The piece ends before the operator's first character, and lastIndex moves past
                // its second.
                res+=parseSingleConditionToJavaCode(interceptor,condition.substring(lastIndex,i-1));
                res+="&&";
                lastIndex=i+1;
            }
            if(condition.charAt(i)=='|'&&i!=0&&condition.charAt(i-1)=='|'&&!ignore){
                res+=parseSingleConditionToJavaCode(interceptor,condition.substring(lastIndex,i-1));
                res+="||";
                lastIndex=i+1;
            }
        }
        if(lastIndex<=condition.length()) {
            // Translates the rest after the last operator; after a trailing operator this is empty
            // and adds nothing.
            res += parseSingleConditionToJavaCode(interceptor, condition.substring(lastIndex));
        }
        return res;
    }




    public static String parseActionToJavaCode(EagleEyeInterceptor interceptor,String action) {
        if(action!=null&&action.startsWith("sn(")){
            // Takes the text between "sn(" and the final character.
            String scenarioName=action.substring(3,action.length()-1);
            if(scenarioName!=null&&scenarioName.startsWith("p(")){
                // For a p(...) name, the bare parameter name becomes the scenario name and its
                // translated expression becomes the sub-name argument.
                return ScenarioUtils.toJavaCodeStringWithParamAsName(getParamName(scenarioName),param2String(interceptor,scenarioName));
            }else{
                return ScenarioUtils.toJavaCodeStringByName(scenarioName);
            }
        }else if(action!=null&&action.startsWith("addHeader(")){
            // 10 is the length of "addHeader("; the text up to the final character goes to
            // ActionUtils.
            return ActionUtils.addHeader(interceptor,action.substring(10,action.length()-1));
        }else{
            // Any other action is translated as a parameter expression.
            return param2String(interceptor,action);
        }
    }
}
