package zaltatia.entry.lib.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 描述:登录码生成需要的参数
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class GenerateCodeVO extends BaseVO{

    /**
     * memberID 会员ID
     */
    private String memberId;

    /**
     * 用户名
     */
    private String userName;

    /**
     * 用户身份证号
     */
    private String identifyNo;

    /**
     * 用户手机号
     */
    private String phone;

    /**
     * 微信号OPENID
     */
    private String openid;

    /**
     * 业务来源
     */
    private String businessSource;

    /**
     * 设备ID
     */
    private String deviceid;

    /**
     * ip地址
     */
    private String ip;

    /**
     * 签名
     */
    private String signStr;


}
