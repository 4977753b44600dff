package com.cylazo.mobireader.engine.recogdata;

/**
 * 인식 엔진이 만들어 내는 결과(명함, 문서)의 공통 타입.
 * Bizcard and Document implement it; the galleries, the engines and the data store pass results
 * around as this type and cast them back to the concrete class.
 */
public interface OcrResult {
}
