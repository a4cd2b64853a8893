/*
 * Event names that are passed to UpperLayerManager.report to tag error reports. Each value is the
 * lower-case form of its constant name.
 */
package cn.quametia.u3dbedwars.framework.report

object EventConstant {
    const val GET_URL_SIGN_ERR = "get_url_sign_err"
    const val API_INVALID_HEADER_ERR = "api_invalid_header_err"
    const val API_INVALID_SIGN_ERR = "api_invalid_sign_err"
    const val MD5_SIGN_DEVICE_ID_ERR = "md5_sign_device_id_err"
    const val PARSE_URL_PARAM_ERR = "parse_url_param_err"
    const val PARSE_BODY_PARAM_ERR = "parse_body_param_err"
    const val DRESS_MODULE_INIT_ERR = "dress_module_init_err"
}
