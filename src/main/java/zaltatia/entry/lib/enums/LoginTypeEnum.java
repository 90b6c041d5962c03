/*
 * Login channels, each pairing a numeric code with a lowercase flag; getByValue maps a stored code
 * back to its constant.
 */
package zaltatia.entry.lib.enums;

/**
 * 描述:登录方式类型
 */
public enum LoginTypeEnum {

    /**
     * app
     */
    APP(0, "app"),

    /**
     * h5
     */
    H5(1, "h5");

    private Integer code;

    private String flag;

    LoginTypeEnum(Integer code, String flag) {
        this.code = code;
        this.flag = flag;
    }

    public Integer getCode() {
        return code;
    }

    public String getFlag() {
        return flag;
    }

    /**
     * Linear scan comparing with equals, so a null or unknown code such as 2 yields null rather
     * than an exception.
     */
    public static LoginTypeEnum getByValue(Integer value) {
        for (LoginTypeEnum loginType : values()) {
            if (loginType.getCode().equals(value)) {
                return loginType;
            }
        }
        return null;
    }
}
