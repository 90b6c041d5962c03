/*
 * Holds the values of one registration request as a mutable bean, filled either through the
 * no-argument constructor and setters or through the builder generated from the all-fields
 * constructor.
 */
package zaltatia.entry.lib.vo;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The generated equals and hashCode compare only the fields declared here, not those inherited
 * from BaseVO, because callSuper is not enabled.
 */
@Data
@NoArgsConstructor
public class RegisterParamVO extends BaseVO {
    private String userName;
    private String password;
    private String verifyCode;
    private String realName;
    private String identifyNo;
    private String phone;
    private String openid;
    private String deviceid;
    private String ip;
    private String businessSource;
    private String memo;
    private String signStr;

    @Builder
    public RegisterParamVO(String userName, String password, String verifyCode, String realName, String identifyNo, String phone, String openid, String deviceid, String ip, String businessSource, String memo, String signStr) {
        this.userName = userName;
        this.password = password;
        this.verifyCode = verifyCode;
        this.realName = realName;
        this.identifyNo = identifyNo;
        this.phone = phone;
        this.openid = openid;
        this.deviceid = deviceid;
        this.ip = ip;
        this.businessSource = businessSource;
        this.memo = memo;
        this.signStr = signStr;
    }
}
