package zaltatia.entry.lib.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 描述:校验返回数据
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CheckResultVO extends BaseVO {

    /**
     * memberID 会员ID
     */
    private String memberId;

    /**
     * 手机号
     */
    private String phone;

    /**
     * 登录方式 LoginTypeEnum
     */
    private Integer loginType;
}
