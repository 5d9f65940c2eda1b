package com.gallanex.kit.ui.agenda
