package zaltatia.entry.lib.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 描述:统一登录校验参数
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CheckParamVO extends BaseVO {

    /**
     * 客户端 IP，由 EntryTool.checkEntry 填入
     */
    private String ip;

    /**
     * 登录方式 LoginTypeEnum
     */
    private Integer loginType;

    /**
     * 设备ID
     */
    private String deviceid;

    /**
     * 微信号OPENID
     */
    private String openid;

    /**
     * 登录令牌
     */
    private String token;

    /**
     * 签名
     */
    private String signStr;
}
