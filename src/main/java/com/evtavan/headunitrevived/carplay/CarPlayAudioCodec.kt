/*
 * Names the two audio encodings a CarPlay audio profile can carry.
 */
package com.evtavan.headunitrevived.carplay

enum class CarPlayAudioCodec { PCM_16, AAC_LC }
