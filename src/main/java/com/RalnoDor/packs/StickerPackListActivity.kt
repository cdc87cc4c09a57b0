package com.RalnoDor.packs

class StickerPackListActivity : BaseActivity()
