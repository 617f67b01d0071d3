package com.taobao.eagleeye.rule;

//java中基本数据类型信息对照表
//        基本类型          	字节长度    	    默认值    	包装类
//       boolean           1					false    	Boolean
//        char          	2				\u0000	    Character
//        byte            1					0		    Byte
//        short           2					0			Short
//        int             4					0			Integer
//        long            8					0L			Long
//        float           4					0.0f		Float
//        double          8					0.0d		Double
public enum DataType {
    UNKNOWN, BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, BOOLEAN, CHAR, STRING
}
