package uts.sdk.modules.rt02AudioAnalyzer

import io.dcloud.uts.UTSObject

/**
 * 启动音频分析的可选参数
 */
open class StartAudioAnalyzerOptions(
    /** 失败提示，可选 */
    open var onFail: ((String) -> Unit)? = null,
) : UTSObject()
