package com.vallenex.itvfusion.tv.yourtv.ondemand
