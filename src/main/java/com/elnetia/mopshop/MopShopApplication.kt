package com.elnetia.mopshop

import android.app.Application
import com.elnetia.mopshop.data.ShopRepository

/** Holds the one [ShopRepository] that the screens and the Shop Mode service share. */
class MopShopApplication : Application() {
    val repository: ShopRepository by lazy { ShopRepository(this) }
}
