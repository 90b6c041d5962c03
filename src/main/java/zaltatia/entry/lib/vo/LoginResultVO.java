package zaltatia.entry.lib.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 描述:统一登录结果
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class LoginResultVO extends BaseVO {

    /**
     * 登录令牌
     */
    private String token;

    /**
     * memberID 会员ID
     */
    private String memberId;

    /**
     * 手机号
     */
    private String phone;

    /**
     * 微信号OPENID
     */
    private String openid;

    /**
     * 设备ID
     */
    private String deviceid;

    /**
     * 客户端 IP 的 Base64
     */
    private String ip;

    /**
     * 业务数据，由 biz 参数解密而来
     */
    private String biz;
}
