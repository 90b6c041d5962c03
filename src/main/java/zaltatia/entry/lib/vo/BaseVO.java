package zaltatia.entry.lib.vo;

import java.io.Serializable;

/**
 * 描述:所有 VO 的基类
 */
public class BaseVO implements Serializable {
}
