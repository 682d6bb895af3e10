package com.velrovia.vkeyapp.vkeytools.utils;

/**
 * 错误码
 */
public interface BusinessConst {

    /**
     * Codes are strings, so compare them with equals. Every value is distinct; keep new ones
     * distinct. Ranges roughly follow the section headers, but 4010 sits under network, and 4008,
     * 4009 and 2100 are declared out of order.
     */
    String DEFAULT_SUCCEED = "0";  // 成功
    String UNKNOWN_ERROR = "1"; // 未知错误

    //---------------  系统层面 -----------------//
    // ROOT设备
    String DEVICE_HAVE_ROOT = "1000";
    // 信办服务未注册
    String CYWALL_UN_REGISTER = "1001";
    //jwt 获取失败
    String DCK_EMPTY_JWT = "1003";
    //请求参数非法
    String DCK_REQUEST_PARAMS_INVALID_PARAMETER = "1004";
    // sdk初始化jwt为空
    String SDK_USER_TOKEN_EMPTY = "1005";
    //sdk初始化本地失败
    String SDK_INIT_BY_LOCAL_ERROR = "1006";

    //---------------  网络层面 -----------------//
    // 执行HTTP请求时未知异常
    String BASE_NET_UNKNOWN_EXECUTE_ERROR = "2000";
    // HTTP请求返回状态码非200
    String BASE_NET_HTTP_RESPONSE_FAIL = "2001";
    // HTTP请求返回空值
    String BASE_NET_HTTP_RESPONSE_IS_NULL = "2002";
    // HTTP请求结果BODY为空
    String BASE_NET_HTTP_RESPONSE_BODY_IS_NULL = "2003";
    // HTTP请求返回结果封装时异常
    String BASE_NET_HTTP_RESPONSE_BODY_READ_EXCEPTION = "2004";
    // HTTP请求返回报文解析时异常
    String BASE_NET_JSON_PARSE_EXCEPTION = "2005";
    // HTTP请求返回报文验签错误
    String BASE_NET_HTTP_RESPONSE_SIGNATURE_FAIL = "2006";
    //验证码错误
    String DCK_REQVKEY_SMS_CODE_INVALID = "2011";

    // cywall连接信息为空
    String BASE_NET_CYWALL_CONNINFO_NULL = "2021";

    // Failed to connect to xxx.xxx.xxx.xxx:xx
    String BASE_NET_FAILED_TO_CONNECT = "2022";

    // unexpected end of stream on Connection{xxx.xxx.xxx.xxx:xx, xxx
    String BASE_NET_UNEXPECTED_END_STREAM = "2023";

    //会话密钥生成失败
    String SESSION_KEY_GENERATE_ERROR="4010";

    //sdk网络请求超时
    String BASE_NET_TIMEOUT_EXCEPTION = "2100";

    //---------------  数据存储层面 -----------------//
    // SP未知异常
    String BASE_DB_UNKNOWN_EXCEPTION_ERROR = "3000";
    // SP KEY不存在
    String BASE_DB_KEY_NOT_EXIST = "3001";
    // SP删除 KEY不存在
    String BASE_DB_REMOVE_KEY_FAIL = "3002";

    //---------------  接口调用层面 -----------------//
    // 接口调用 -- 未知错误
    String OPERATE_CAR_UNKNOWN_ERROR = "4000";
    //离线使用超过限制
    String OPERATE_CAR_OFFLINE_OVERLIMIT="4008";
    //构建安全通道时的 keyId 不存在
    String BUILD_SECURE_CHANNEL_ERROR_KEY_ID_NOT_EXIST = "4002";
    //执行交易时的 keyID 不存在
    String OPERATE_CAR_KEY_ID_IS_NOT_EXIST = "4003";
    //执行交易时的 keyID 生命周期不可用
    String OPERATE_CAR_KEY_LIFE_IS_NOT_AVAILABLE = "4004";
    //执行交易时的当前KEY时间未到
    String OPERATE_CAR_KEY_TIME_IS_NOT_START = "4005";
    //执行交易时的当前KEY时间已过期
    String OPERATE_CAR_KEY_TIME_IS_AFTER_STOP = "4006";
    // 共享key使用过程提示，次数已经使用完了
    String OPERATE_CAR_SHARED_KEY_USAGE_MAY_HAVE_BEEN_USED_UP = "4007";
    //构建安全通道时的 keyId生命周期不可用
    String BUILD_SECURE_CHANNEL_ERROR_KEY_LIFECYCLE_ERROR = "4011";
    //处于ESE应用更新中，响应，保留
    String ESE_RESPONSE_IS_UPDATING = "4009";
    //MCU响应失败
    String OPERATE_CAR_MCU_OPERATE_FAIL = "4012";

    // 安装的APP包名不符合要求
    String INVALID_PACKAGE_NAME = "5001";
    /**
     * This is in the 5xxx range despite its BASE_NET prefix, so match on the value, not the name.
     */
    String BASE_NET_TASK_ADD_EXCEPTION = "5101";

    /**
     * The 9xxx codes fall outside every section above.
     */
    String CYWALL_ABOUT_EXPIPE = "9002";
    String CYWALL_HAVE_EXPIPED = "9003";
}
