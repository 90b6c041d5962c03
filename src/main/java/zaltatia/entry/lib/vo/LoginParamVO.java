/*
 * Holds the values of one login request as a mutable bean, with Lombok generating accessors,
 * equals, hashCode and toString, and it can be filled either through the no-argument constructor
 * and setters or through the builder.
 */
package zaltatia.entry.lib.vo;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class LoginParamVO extends BaseVO {
    private String userName;
    private String phone;
    private String openid;
    private String verifyCode;
    private String identifyNo;
    private String token;
    private String deviceid;
    private String ip;
    /**
     * 登录方式
     */
    private Integer loginType;
    /**
     * 登录模式
     */
    private Integer loginModel;
    private String businessSource;
    private String memo;
    private String signStr;

    /**
     * The builder is derived from this constructor, so it fills only these thirteen fields.
     * BaseVO's fields need setters afterwards, and omitted fields stay null, so unboxing loginType
     * or loginModel then throws.
     */
    @Builder
    public LoginParamVO(String userName, String phone, String openid, String verifyCode, String identifyNo, String token, String deviceid, String ip, Integer loginType, Integer loginModel, String businessSource, String memo, String signStr) {
        this.userName = userName;
        this.phone = phone;
        this.openid = openid;
        this.verifyCode = verifyCode;
        this.identifyNo = identifyNo;
        this.token = token;
        this.deviceid = deviceid;
        this.ip = ip;
        this.loginType = loginType;
        this.loginModel = loginModel;
        this.businessSource = businessSource;
        this.memo = memo;
        this.signStr = signStr;
    }
}
