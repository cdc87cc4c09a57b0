package com.RalnoDor.packs

class StickerPackDetailsActivity : BaseActivity()
